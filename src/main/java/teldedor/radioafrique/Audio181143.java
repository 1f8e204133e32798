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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio181143 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener,
        ItemActions.ItemClickListener, ItemActions.ItemLongPressListener {

    private static boolean sendAnalytics = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    /**
     * Background colour from onToolbarSwatchReady, painted onto the music controls bar when the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and several places compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy; nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while this is null, then unregistered and cleared in onStop, so
     * one instance is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection when the cache service binds; the context-menu download, cancel
     * and delete actions fall back to startService intents when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a running cache pass does not outlive the visible screen.
     */
    private Audio181143.CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track info fields hold what dialog 2 shows. showTrackInfo writes them,
     * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be rebuilt
     * with the same text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. Context-menu group 6 sets it before showing dialog
     * 3, onPrepareDialog reads it to start the lookup, and showTrackInfo, the progress dialog's
     * cancel and onDestroy clear it. It is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; held so the progress dialog's cancel
     * listener and onDestroy can cancel it with cancel(true).
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by isNewTrackInfoHtml; read from and written to the instance
     * state bundle. Declared volatile so a write is seen by other threads reading it.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * gates loading in onCreate, saving in onStop and reloading in onRestart, and is saved in
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available,
     * either in onServiceConnected or in refreshPlaylistView, and then reset.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean retainedConfig;
    /**
     * Looked up in onCreate and used without null checks elsewhere, so the layout must contain the
     * recycler view.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu is not created yet or the refresh action is
     * removed; start and stop of the refresh animation only touch it when non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu
     * replays it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     * Saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be up; cleared by its OK button or cancel. onCreate uses it to
     * pick the maximum playlist age, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced by playlist manager broadcasts, built
     * directly in onCreate for non-expandable lists, or swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheOperations serviceHelper;
    /**
     * Cached view references are looked up lazily on first use and dropped in onStop, so code
     * after a restart looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.getAppId; passed to AppInfo.getAppName when sharing
     * text falls back to the app name.
     */
    int defaultAccent;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound assignment
     * that is waiting for a permission answer; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showStatusToast, created on first use.
     */
    private Toast toast;

    /**
     * primaryColor tints the playback controls and active shuffle or repeat indicators,
     * secondaryColor tints inactive indicators. Both keep the constructor value until
     * applyToolbarColors runs.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is set by the connection callback; bindingPending is set before each bind
     * request so onStart does not bind again while a bind is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    /**
     * These four flags gate both the context-menu entries and the handlers for them; the
     * constructor sets all of them true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Phase of the paused-state blink; each blinker tick shows or hides the current-time view from
     * it and then flips it.
     */
    private boolean blinkVisible;

    /**
     * Created in the constructor, so it posts to the thread that constructs the activity; the
     * track info code uses it to remove and show dialogs.
     */
    private final Handler handler;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. It is played once when both
     * playlist and service exist and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Flashes the current-time text while this playlist is paused; stopStatusBlink stops it and
     * leaves the text visible.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes seek bar and time text once a second while the service is playing; started from
     * updatePlaybackUi.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the two ServiceConnections, the blink runnable and the progress
     * updater. The connections must exist before onStart passes them to bindService, which is why
     * they are created here rather than lazily.
     */
    public Audio181143() {
        defaultAccent = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = primaryColor;
        serviceBound = false;
        bindingPending = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder only holds a reference to the service; if that reference is already
                // empty, audioService stays null and later code skips service work through its
                // null checks.
                Object service = ((ServiceBinder) binder).serviceReference.get();
                if (service != null)
                    audioService = ((AudioService) service);
                else
                    audioService = null;
                // Marks the player as bound so onStop unbinds it and playTrack does not bind a
                // second time; the UI refresh right after needs audioService already assigned.
                serviceBound = true;
                updatePlaybackUi();
                // After a reconnect to a paused session of this same playlist the time text
                // resumes blinking, matching what the Paused broadcast does.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // Three outcomes: the service holds a non-empty playlist equal to ours, and ours
                // is replaced by the service's instance so both sides share one object; the
                // service holds nothing, and ours is handed over; or it holds a different
                // non-empty playlist, which is left alone.
                if (playlist != null && audioService != null) {
                    Playlist localPlaylist = audioService.getPlaylist();
                    if (localPlaylist != null && localPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(localPlaylist)) {
                            playlist = localPlaylist;
                            audioService.playerType = 0;
                            audioService.setPlayWhenReady(false);
                            // The adapter is pointed at the adopted instance so rows reflect the
                            // service's current index and state.
                            AudioListAdapter localAudioListAdapter = ((AudioListAdapter) trackList.getAdapter());
                            if (localAudioListAdapter != null) {
                                localAudioListAdapter.setPlaylist(localPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                    }
                    // Pending auto-play is handled here too, because the launch intent is read in
                    // onCreate before the service is bound. autoPlayTrack takes priority over
                    // autoPlayPending, and both are cleared so playback starts once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Icons are refreshed last because the fallback in getCurrentShuffleMode and
                // getCurrentRepeatMode can now read the service.
                updateShuffleIcon(getCurrentShuffleMode());
                updateRepeatIcon(getCurrentRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Same unwrapping as playerConnection: the binder carries a reference that may
                // already be empty.
                Object service = ((ServiceBinder) binder).serviceReference.get();
                if (service != null)
                    cacheService = ((AudioCacheService) service);
                else
                    cacheService = null;
                cacheBound = true;
                // The shared cache file name is switched to first, then the per-screen file name
                // is handed to mergeAndDelete, in that order.
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio181143_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // serviceHelper is dropped together with the bound flag.
                cacheBound = false;
                serviceHelper = null;
            }

        };
        // Each tick applies the current phase and then flips it. Starting from blinkVisible false,
        // the first tick hides the time, the second shows it, and so on.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the service position each second. A position of -1 shows "0:00" as the text; any
        // other value is formatted by TimeFormatter. It reposts itself only while the service
        // reports playing, so pausing or stopping ends the loop on the next tick.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        String time;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            time = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(position);
                            time = "0:00";
                        }
                        setCurrentTime(time);
                        if (audioService.isPlaying())
                            seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }


    /**
     * Builds the shared "listening to" text for one item. With title "Song", artist "A", no album
     * and year "1999" the inner text is "Song (A, 1999)"; a remote item then gets a space and its
     * uri appended. Without a title the uri alone is used, and a null item gives an empty inner
     * text. The result is always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only opened when at least one of artist, album or year is
                // present, and the parts inside are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Remote items carry their uri so whoever receives the shared text can open the
                // stream or file.
                if (audioitem.isRemote()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioitem.uri;
                }
                text = title;
            } else {
                String url = audioitem.uri;
                if (url != null && url.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{
                text
        });
    }


    /**
     * This is the storage step of setting a sound and needs WRITE_EXTERNAL_STORAGE. The request
     * code and track index are stored first, because the dialog listener, the permission request
     * and onRequestPermissionsResult read them from the fields. requestCode is also used as the
     * runtime permission request code, so it must be 1, 2 or 3 for onRequestPermissionsResult to
     * act on it. The pending values are cleared on every path that finishes or gives up.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        // Stored before anything else because the rationale dialog's listener, the permission
        // request and onRequestPermissionsResult all read these fields later rather than the
        // arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission check; only when it is already granted does the sound get set right
        // away in the else branch.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier refusal; the explanation dialog is
            // shown first and the permission request is only made from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                // Anything other than the positive button drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so the later result arrives under 1, 2 or 3 and maps
                                        // back to the sound type.
                                        ActivityCompat.requestPermissions(Audio181143.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog drops the pending request the
                            // same way as the cancel button.
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system permission prompt is shown directly; its
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (requestCode) {
                default:
                    break;
                case 1:
                case 2:
                case 3:
                    int type = -1;
                    switch (requestCode) {
                        case 1:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case 2:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case 3:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    setItemAsSound(trackIndex, type);
                    break;
            }
            // The request was handled immediately, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * one triggers expandPlaylist. onCreate passes 0 or one day, onRestart one day.
     */
    private void loadPlaylist(long idleDurationInMillis) {
        Intent intent = new Intent("teldedor.radioafrique.Audio181143.PlaylistManager.action.LOAD", null, this, Audio181143_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio181143_playlist.json");
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", idleDurationInMillis);
        startService(intent);
    }

    /**
     * Finishes a track info lookup. Clearing pendingTask and pendingItem first stops
     * onSaveInstanceState from recording the lookup as still running. The dialog work is posted to
     * the handler, where the progress dialog 3 is removed, the info fields are filled and dialog 2
     * is shown.
     */
    private void showTrackInfo(final AudioItem audioitem, final TrackInfo trackinfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // A null result or the object returned by TrackInfo.empty() (compared by
                    // reference) gives a title-only dialog with an empty stream section.
                    if (trackinfo == null || trackinfo == TrackInfo.empty()) {
                        trackInfoTitle = audioitem.title;
                    } else {
                        // With stream data the title becomes the item title, two line separators
                        // and the stream title; the description lists online status, current and
                        // unique listeners, peak, maximum and bitrate, one per line, through the
                        // metadata strings.
                        String newline = System.getProperty("line.separator");
                        String streamTitle = trackinfo.getStreamTitle();
                        if (streamTitle.length() > 0)
                            trackInfoTitle = audioitem.title + newline + newline + streamTitle;
                        else
                            trackInfoTitle = audioitem.title;
                        description = getString(
                                trackinfo.online != 0 ?  R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, new Object[]{
                                        Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)
                                }) + newline + getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(trackinfo.peakListeners)
                        }) + newline + getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(trackinfo.maxListeners)
                        }) + newline + getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(trackinfo.bitrate)
                        });
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // three sections for every result from this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioitem.description;
                    // A fresh result always opens at the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on isNewTrackInfoHtml for the item's uri.
                    Analytics.logEvent("Audio", "Show Track Info", isNewTrackInfoHtml(audioitem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * SEQUENTIAL and any other mode set the plain shuffle icon with the secondary tint; SHUFFLE
     * only changes the tint to the primary colour. Does nothing when the indicator is not in the
     * layout.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {

            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies one shuffle mode everywhere: local playlist, service playlist, indicator, saved
     * preference, then the optional toast. A null or empty toast text shows nothing, which is how
     * the options-menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // Update local playlist with shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Update service playlist with shuffle mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // When the service holds the very same object as the local playlist it was already
        // shuffled above, so it is only shuffled again when it is a separate object or there is no
        // local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameObject(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update UI with shuffle mode.
        updateShuffleIcon(shuffleMode);

        // Write shuffle mode into the saved state.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant would make a stored old name throw IllegalArgumentException on the next
                // read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showStatusToast(toast);
    }

    /**
     * OFF shows the repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
     * primary tint and ALL_TRACKS the repeat icon with the primary tint; any other mode falls back
     * to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service is told through its setter, the local playlist
     * through its field, then the icon, the stored name under "REPEAT_MODE" and the optional
     * toast. Nothing is reordered here, unlike shuffling.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showStatusToast(toast);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back and outside touches, so every way out of the dialog reaches one
     * of the two listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is narrowed to this playlist, so
     * playback of another screen's playlist still shows the play button here.
     */
    private void updatePlayPauseVisibility(boolean playing) {

        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastTrackInfoHtml; null gives false. While
     * lastTrackInfoHtml is null, any non-null uri counts as new.
     */
    private boolean isNewTrackInfoHtml(String trackInfoHtml) {
        return trackInfoHtml != null && !trackInfoHtml.equals(lastTrackInfoHtml);
    }

    /**
     * Looks the view up once and then reuses it; silently does nothing when the layout has no
     * current-time view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * First step of setting a sound when the app may not change system settings. The positive
     * button opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks the permission again and continues from the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:teldedor.radioafrique"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, carrying over the current
    // track and playback state when the service plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepareComparison();
                // When the service already holds this very object only the playback state is
                // copied; otherwise the playlists are compared by content and the current track is
                // carried over.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // The service plays some other playlist, so it is left untouched and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri; with no current item the index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows of the new playlist show whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist at all; the new playlist is then
            // handed over without any state or index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast and only changes its text, so quick successive messages update the same
     * toast. Null or empty text shows nothing.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * -1 means take the toolbar theme's text colour; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor is derived from primaryColor through
     * the theme, or equals it without one. Play, pause, previous, next, title and both times get
     * the primary colour, the shuffle and repeat indicators the secondary one.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and phone capability for ringtones only. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the type. sourceType must be one
     * of the three RingtoneManager types, because getSoundTypeLabel throws for others on the error
     * paths.
     */
    private void setItemAsSound(int trackIndex, int sourceType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(sourceType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                // Can't set live stream as ringtone.
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            getSoundTypeLabel(sourceType)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone can't be set on a device without phone capability.
                if (!isPhoneCapable()) {
                    // Notification and alarm sounds are still allowed on a device without phone
                    // capability.
                    if (sourceType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", sourceType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Moves the local current index first, then fetches the item through the list adapter, so the
     * adapter must already be set. With an item and a service, the playlist is handed to the
     * service and a play intent carries the index; titleView is cleared so the next title update
     * looks the view up again.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioitem = adapter != null ? adapter.getItem(index) : null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Note: Intent extra is a way to tell the service which track to play.
            intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // startService alone does not give this screen a service reference, so it binds as
            // well when not bound; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Always returns "audio_event"; the callers in this class drop the result.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Audio".toLowerCase() ).append("_event").toString();
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a full rebuild of the playlist by the playlist manager. The builder gets no resource
     * arrays here; it carries the id, the current shuffle and repeat modes and this class name,
     * and is published through the manager's static holder. The four resource arrays and the file
     * name go in the intent, the manager is told to save afterwards, and the refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("teldedor.radioafrique.Audio181143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio181143_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio181143/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio181143_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", R.array.Audio181143_track_files);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio181143_track_titles);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio181143_track_descriptions);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio181143_track_types);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio181143_playlist.json");

        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then restores
     * the saved scroll position. Returns early when the list view is missing.
     */
    private void refreshPlaylistView() {

        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio181143));
        } else {
            // Just reset the track list adapter's underlying playlist.
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Pending auto-play only starts when the service is stopped, or paused on a different
        // playlist, so an ongoing session of this same playlist is not restarted. autoPlayTrack is
        // cleared even when nothing was started; without playlist or service both requests wait
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean onService = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !onService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean onService = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !onService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name is fixed rather than tied to this class, so the shuffle and repeat choices
     * are shared by every reader of that name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("teldedor.radioafrique.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        // Note: Priority order is:
        //
        // 1. Saved preference
        // 2. Playlist (if loaded)
        // 3. Service
        //
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // getSavedRepeatMode supplies OFF as its default whenever preferences exist, so these
        // fallbacks only run when getSharedPreferences returns null.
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

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Note: Priority order is:
        //
        // 1. Saved preference
        // 2. Playlist (if loaded)
        // 3. Service
        //
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Reads the stored enum name, OFF when none was stored. A stored name that no longer matches a
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }


    /**
     * Same as getSavedRepeatMode, with SEQUENTIAL as the default name under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }


    /**
     * Uses this activity's own preferences, not the shared audio file, with 0 as the default
     * index, so a first start shows the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index. Does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list; position 0
            // is stored then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the local playlist is missing; otherwise the two are compared
     * by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = (audioService != null && playlist != null)
                ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return playingThisPlaylist;
    }


    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions grant the
     * write-settings permission at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canChangeSystem;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canChangeSystem = Settings.System.canWrite(this);
        else
            canChangeSystem = true;
        return canChangeSystem;
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * Read-only mounted storage reports a different state string, so it also gives false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view is expanded now; otherwise refreshSpinning
     * remembers the request for onCreateOptionsMenu. Once expanded, refreshSpinning is false, so
     * saved state does not replay it.
     */
    private void startRefreshAnimation() {
        boolean spinLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinLater = false;
        } else {
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    /**
     * Collapses the action view if the menu item exists and always forgets a deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds every playback view from the service. With a service playing this playlist the seek
     * bar is enabled and filled from the service; otherwise all controls are reset to the empty
     * "no track" look. Called on connect, on start, after playlist loads, on the Playing broadcast
     * and from playTrack.
     */
    private void updatePlaybackUi() {
        // Attach progress bar and track title to audio service.
        int position;
        // Looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Only update progress and title while the service has media.
                if (audioService.isPrepared()) {
                    // Set max progress.
                    seekBar.setMax(audioService.getDuration());
                    // Set current track title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // Set current track position.
                    position = audioService.getPosition();
                    // -1 from the service means no known position; both the bar and the time text
                    // then start at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationTime = audioService.getDuration();
                    if (durationTime != -1) {
                        setTotalTime(TimeFormatter.format(durationTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop; it stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, and only when this playlist is
                // the one playing; the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            } else {
                // No service or another playlist is playing: controls are disabled and reset and
                // the blink stopped, and the list is redrawn so no row keeps a playing or paused
                // look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                // Refresh the track list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, so the manager saves this exact object under the shared file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("teldedor.radioafrique.Audio181143.PlaylistManager.action.SAVE", null, this, Audio181143_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Audio181143_playlist.json");

        Audio181143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Whatever phase the blink stopped in, the time text is left visible. Does nothing if the time
     * view was never looked up.
     */
    private void stopStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int trackId) {

        // Negative ids are ignored before anything changes.
        if (trackId < 0)
            return;

        playTrack(trackId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio181143");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackId) {

        // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 playback
        // and download actions.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem audioitem = playlist.getItem(trackId);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone capability, matching the check in
            // setItemAsSound.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackId, 0, R.string.audio_context_menu_share);
            }
            // The remaining playback and download entries depend on the playlist, service and
            // cache state and are added by AudioListAdapter.addTrackActions.
            AudioListAdapter.addTrackActions(menu, trackId, playlist, audioService, cacheService);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio181143_activity_title);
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
        // Reads the parent class names from the activity_000_classes array resource.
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when opening the write-settings screen. The grant is read
        // from canWriteSettings rather than from resultCode, and a granted permission continues
        // with the storage step only when both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Forwarded for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; a null view does nothing.
        Intent playIntent;
        RecyclerView.Adapter adapter;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's playlist to the service first, so the
                        // button plays this playlist at its current index, or index 0 without a
                        // playlist, whatever the service played before.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Note: Intent extra is a way to tell the service which track to play.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio181143");
                    }
                    break;
                case R.id.pause:
                    // Pause and stop are sent to the service without checking which playlist it is
                    // playing.
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist it moves itself; otherwise only the
                    // local current index moves back and the list is redrawn to mark the new row.
                    if (isPlayingThisPlaylist()) {
                        Intent servicePlaylistIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(servicePlaylistIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Same split as previous; locally the move is made with the MANUAL advance
                    // reason.
                    if (isPlayingThisPlaylist()) {
                        playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes and shows a toast for the new one.
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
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

    /**
     * The item id is the track index set in onCreateTrackContextMenu, and -1 goes to super. Groups 1
     * to 3 go through the write-settings step and then setSoundAfterPermission with request codes
     * 1 to 3. Group 6 opens the track info flow through dialog 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        boolean handled = true;
        Intent intent = null;
        int itemId = menuitem.getItemId();
        if (itemId != -1) {
            intent = null;
            int groupId = menuitem.getGroupId();
            // Group 6 (track info) is handled in the else branch at the end; every other group
            // goes through this switch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Setting a sound needs two permissions: write-settings first, then
                            // storage inside setSoundAfterPermission.
                            if (canWriteSettings()) {
                                setSoundAfterPermission(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings())
                                setSoundAfterPermission(2, itemId);
                            else
                                requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings())
                                setSoundAfterPermission(3, itemId);
                            else
                                requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            // Builds the share text with buildNowPlayingText and falls back to the
                            // app name when that text is empty; the chooser only starts when an
                            // intent was built.
                            if (playlist != null) {
                                AudioItem item;
                                item = playlist.getItem(itemId);
                                if (item != null) {
                                    String nowPlayingText = buildNowPlayingText(item);
                                    if (nowPlayingText.length() == 0)
                                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultAccent));
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                    default:
                        switch (menuitem.getGroupId()) {
                            // Download and then play. A PLAY intent for AudioService with the
                            // track, playlist id and manager prefix is wrapped in a PendingIntent
                            // and handed to the download, together with a PendingIntent that
                            // reloads this playlist. Only remote, non-live items qualify.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator.next(), because with flags 0 a PendingIntent
                                        // matching an earlier one by request code and intent would
                                        // be reused with the earlier extras.
                                        int requestId = IdGenerator.next();
                                        Playlist effectivePlaylist = playlist;
                                        String trackTitle = audioItem.title;
                                        Intent playIntent = new Intent("teldedor.radioafrique.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                        playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                                        if (effectivePlaylist != null)
                                            playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", effectivePlaylist.id);
                                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX", Audio181143_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty())
                                            playIntent.putExtra("teldedor.radioafrique.extra.TITLE", trackTitle);
                                        Intent loadIntent = Audio181143_PlaylistManager.createLoadIntent(this, "Audio181143_playlist.json");
                                        PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT", loadAction);
                                        PendingIntent playAction = PendingIntent.getService(this, requestId, playIntent, 0);
                                        // A null PendingIntent means no playback can be scheduled,
                                        // so the user is told instead of starting a download.
                                        if (playAction == null) {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        } else {
                                            // The bound cache service is called directly; without
                                            // it the same download is requested through a DOWNLOAD
                                            // intent carrying the uri, autoplay true and the play
                                            // PendingIntent.
                                            if (cacheService != null) {
                                                cacheService.downloadFile(audioItem.uri, false, true, playAction);
                                            } else {
                                                Intent intentDownload = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                intentDownload.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                                                intentDownload.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                                                intentDownload.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", playAction);
                                                startService(intentDownload);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.logEvent("Audio", "Play", "Audio181143");
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // Download only, with autoplay off; local and live items are
                                // skipped.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri, false);
                                        } else {
                                            Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback for it.
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the selected track.
                                playTrack(itemId);
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio181143");
                                break;
                            case 16:
                                // Pause and stop act only when the row is the current track of
                                // this playlist on the service.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent servicePause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(servicePause);
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent serviceStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceStop);
                                }
                                break;
                            case 18:
                                boolean playlistUpdated = false;
                                // Restart from the beginning. For the track playing on the service
                                // the service seeks to 0 and any cached progress is reset; for
                                // other tracks only the cached progress is reset, which needs the
                                // cache service. The list is redrawn only when something was
                                // changed.
                                if (audioService != null && playlist != null) {
                                    boolean onService = playlist.isSamePlaylist(audioService.getPlaylist());
                                    if (onService && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 0;
                                        audioService.setPlayWhenReady(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(itemId), 0);
                                        }
                                        playlistUpdated = true;
                                    } else {
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(itemId), 0);
                                            playlistUpdated = true;
                                        }
                                    }
                                    if (playlistUpdated) {
                                        RecyclerView.Adapter adapter = trackList.getAdapter();
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                }
                                break;
                            case 19:
                                // Deletes the cached copy through the bound service or, without
                                // it, through a DELETE intent with the uri.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                handled = super.onContextItemSelected(menuitem);
                                break;
                        }
                        break;
                }
            } else if (playlist != null) {
                // Starts the track info flow: the item is remembered and the progress dialog 3
                // shown; onPrepareDialog for dialog 3 then starts the lookup.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }


    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        Intent intent;
        // Setup runs in this order: controls, list, saved state, launch intent, playlist, volume
        // stream, ad, display rotation and colours. Buttons are looked up only after the control
        // stub is inflated.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio181143_activity_title);

        // The controls are inflated before the buttons are looked up, because the buttons live in
        // the music_controls layout. NO_ID lets the inflated view keep its own id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            // A stub that produced no view is hidden so it takes no space.
            if (musicControls == null)
                musicControlStub.setVisibility(View.GONE);
        }

        // Attach button listeners.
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
        ImageButton prevIcon = (ImageButton) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setOnClickListener(this);
        }
        ImageButton nextIcon = (ImageButton) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // Set up the track list.
        trackList = ((RecyclerView) findViewById(R.id.recycler));
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Set default accent.
        if (defaultAccent == -1) {
            defaultAccent = AppInfo.getAppId(this);
        }

        // Retrieve saved state.
        if (bundle != null) {

            // restoringTrackInfo ends up true when track info was being shown or was still being
            // fetched; it decides the maximum playlist age passed below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastTrackInfoHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no auto-play track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Build or load the playlist unless the playlist manager is already busy with it.
        if (!Audio181143_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio181143_track_types, R.array.Audio181143_track_files);
            // For an expandable list the refresh action is needed and the playlist stays null
            // until the PLAYLIST_LOADED broadcast arrives.
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist is accepted at any age while track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays with
                // the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio181143/playlist_0";
                builder = builder.withResources(this,
                        R.array.Audio181143_track_files, R.array.Audio181143_track_titles,
                        R.array.Audio181143_track_descriptions, R.array.Audio181143_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = getCurrentRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy with a load or expansion. On a fresh start the expandable flag
            // is worked out again; after recreation the bundle values are kept. The spinner is
            // restarted if an expansion is running, and its result will arrive as a broadcast.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio181143_track_types,
                        R.array.Audio181143_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio181143_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember how the display was oriented when the activity was started.
        WindowManager service = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = service.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar text colour until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during the
        // lookup; both ids must match the showDialog and removeDialog calls elsewhere.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring the
                                // dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancel only does work while a lookup is running: the task is cancelled
                        // with interruption, both pending fields are cleared and the progress
                        // dialog is removed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The refresh item is kept only when needRefresh is set, and its stored reference lets
     * startRefreshAnimation and stopRefreshAnimation reach it. A start recorded before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is wanted; a start requested earlier is
        // replayed here now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its result cannot show a dialog on a destroyed
        // activity. The service reference is dropped here; unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        switch (menuitem.getItemId()) {
            default:
                handled = false;
                break;
            case R.id.refresh:
                // The list position is saved first so restoreListPosition returns to the same row
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio181143");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                // Repeat menu entries need a loaded playlist; without one they are reported as not
                // handled and passed on.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service while it is prepared, skipping the no_track
                // text and appending the uri of a remote current item; otherwise from the local
                // playlist's current item; otherwise the app name. Example: service text "Song"
                // for a remote item gives the listening_to text followed by a space and the uri.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{
                            AppInfo.getAppName(this, defaultAccent)
                    });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        // Anything not handled here is passed to super.
        return handled || super.onOptionsItemSelected(menuitem);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The list position is written each time the screen leaves the foreground.
        saveListPosition();
        retainedConfig = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        TextView textview;
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track info fields; dialog 3 starts the background lookup for
        // pendingItem.
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider line and text only when the text is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                textview = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textview != null) {
                    String title;
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    else
                        title = trackInfoTitle;
                    textview.setText(title);
                }

                View artistHeading;
                artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading;
                albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading;
                yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading;
                shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading;
                descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been set and laid
                        // out; scrolling earlier would have no content height to scroll within.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                final ScrollView scrollView = scrollview;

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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live items are looked up through MediaResolver only when isNewTrackInfoHtml says
                // their uri is new; otherwise the dialog shows empty stream info at once.
                if (pendingItem.type.isLive()) {
                    String trackInfoUrl = pendingItem.uri;
                    if (isNewTrackInfoHtml(trackInfoUrl)) {
                        final AudioItem audioitem = pendingItem;
                        pendingItem = audioitem;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {

                            public final void onTrackInfo(TrackInfo trackinfo) {
                                showTrackInfo(audioitem, trackinfo);
                            }
                        };
                        MediaResolver trackInfoTask = new MediaResolver(trackInfoCallback);
                        pendingTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{
                                audioitem.uri
                        });
                    } else {
                        showTrackInfo(pendingItem, TrackInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {

                        public final void onTrackInfo(TrackInfo trackInfo) {

                            showTrackInfo(item, trackInfo);
                        }
                    };
                    // Asset items are opened from the app assets, prefixed by the playlist folder
                    // when it is non-empty. Example: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3"; a null or empty folder opens "a.mp3". Other items go to
                    // StreamTrackInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        pendingTask = trackInfoTask;
                        try {
                            String path = item.uri;
                            AssetFileDescriptor assetFileDescriptor;
                            String folder = playlist.folder;
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetFileDescriptor = getAssets().openFd(filename);
                            trackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    } else {
                        StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(trackInfoCallback);
                        pendingTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed, an error toast shown
                // and the failure logged.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio181143.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the menu entries matching the current modes each time the menu is shown; the
        // repeat entry defaults to off for a mode not listed.
        MenuItem rootMenu = menu.findItem(R.id.shuffle_mode);
        if (rootMenu != null) {
            SubMenu subMenu = rootMenu.getSubMenu();
            if (subMenu != null) {
                // Set checked entry.
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        rootMenu = menu.findItem(R.id.repeat_mode);
        if (rootMenu != null) {
            SubMenu subMenu = rootMenu.getSubMenu();
            if (subMenu != null) {
                // Set checked entry.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {

        // Codes 1 to 3 map to ringtone, notification and alarm, as in setSoundAfterPermission.
        // Only the first grant result is checked, and an empty result array sets nothing.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
            case 2:
            case 3:
                int type = -1;
                switch (requestCode) {
                    case 1:
                        type = RingtoneManager.TYPE_RINGTONE;
                        break;
                    case 2:
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    case 3:
                        type = RingtoneManager.TYPE_ALARM;
                        break;
                }
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, type);
                }
                break;
        }
        // The pending request is cleared for every request code, including ones passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // Only expandable playlists are refreshed on restart. A status of EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Audio181143_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }


    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause resets
        // the flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back. The in-flight item is saved so a
        // recreated activity knows a lookup was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is only read while dialog 2 is up; otherwise TrackInfoScrollY is
        // not written and onCreate gets its default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to audio service.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindingPending keeps a second bind from being issued before the first connects.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("teldedor.radioafrique.audio.action.START", null, this, AudioService.class);
            intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register for audio service broadcasts.
        if (audioReceiver == null) {
            IntentFilter intentfilter;
            intentfilter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            intentfilter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            intentfilter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            intentfilter.addAction("teldedor.radioafrique.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        // Register for ringtone service broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter;
            intentfilter = new IntentFilter("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        // Register for playlist generation status broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Runs before the service has connected on a fresh start, so it usually shows the reset
        // state; onServiceConnected refreshes again once the service arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio181143_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound only when bound; the pending flag is cleared too so the next
        // onStart binds again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached view references.
        titleView = null;
        seekBar = null;

        // The refresh spinner is collapsed when the screen stops and any deferred start is
        // forgotten.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int swatchTextColor) {
        // -1 leaves the controls bar background unchanged; the text colour is applied either way.
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchTextColor);
    }


    @Override
    protected void onUserLeaveHint() {

    }


    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

        /**
         * Its onReceive does nothing with the broadcast.
         */
        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; both branches leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("teldedor.radioafrique.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Turns playback broadcasts into view updates. Every broadcast is ignored unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            AudioService.PlaybackState playbackState;
            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name, so a name without a matching PlaybackState
                // constant makes valueOf throw.
                playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    default:
                        break;
                    // While preparing, the pause button shows at once and the time resets, before
                    // the track is actually playing.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopStatusBlink();
                        // The title is cleared when stopped unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing needs the full refresh because duration, title and the progress
                        // loop only become available once the service is prepared.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopStatusBlink();
                        break;
                    // Paused shows the play button and starts the blink; Preparing, Stopped and
                    // Playing stop it.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Any state change redraws the list so row icons follow the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else {
                if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("teldedor.radioafrique.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text while the service is stopped is
                    // replaced by an empty title, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                        String errorText = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                        if (errorText != null) {
                            setTrackTitle(errorText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries for every track in line with the files on disk and
     * with the service's playback state. The activity field must be set before execute. It returns
     * whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio181143 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean dirty;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                dirty = false;
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean onService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in for its
                    // track; audioServiceTrack is only used together with onService.
                    AudioItem serviceTrack = onService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each step so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            boolean audioServiceTrack = audioitem.isSameItem(serviceTrack);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // An entry marked complete stays complete only while caching is
                                // enabled and its file exists; otherwise it is marked incomplete.
                                if (item.complete) {
                                    boolean cacheItemValid = cacheEnabled
                                            && activity.cacheService != null && item.fileName != null
                                            && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (!cacheItemValid) {
                                        activity.cacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    // A downloaded but incomplete entry becomes complete when its
                                    // file exists, or goes back to NONE when it does not; either
                                    // way the pass counts as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheItemValid = cacheEnabled
                                                && activity.cacheService != null && item.fileName != null
                                                && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                        if (cacheItemValid) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued entries resume downloading when queuing is enabled and
                                // the item is remote and not live.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isRemote() && !audioitem.type.isLive()) {
                                        activity.cacheService.downloadFile(audioitem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!onService || !audioServiceTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING from the
                            // service, or PAUSED when paused; a stopped service leaves it as it
                            // was.
                            if (onService && audioServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String uri = audioitem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.complete) {
                                    boolean cacheItemValid = cacheEnabled
                                            && activity.cacheService != null && item.fileName != null
                                            && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    if (!cacheItemValid) {
                                        activity.cacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheItemValid = cacheEnabled
                                                && activity.cacheService != null && item.fileName != null
                                                && item.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                        if (cacheItemValid) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                dirty = false;
            }
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws only for a finished, uncancelled pass that changed something, and only while
            // the list exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, keep the current
     * shuffle and repeat modes and sync the service; NOT_LOADED starts an expansion; SAVED is
     * ignored; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String text;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus playlistStatus;
            Playlist newPlaylist;
            boolean onService;

            if ("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the old local one. A service without a playlist counts as playing
                // this one, and no service counts as not.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    onService = (servicePlaylist != null) ? servicePlaylist.isSamePlaylist(playlist) : true;
                } else {
                    onService = false;
                }
                // Modes are read before the swap, so the preference and the old playlist decide
                // them rather than whatever the loaded file carries.
                repeatMode = getCurrentRepeatMode();
                shuffleMode = getCurrentShuffleMode();
                newPlaylist = Audio181143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    setCurrentPlaylistFrom(newPlaylist);
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylistToFile();
                    if (onService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();

                    // A paused session of this playlist resumes the blink once the loaded playlist
                    // is in place.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable saved playlist, so a full expansion is started and the spinner
                    // runs until it answers.
                    expandPlaylist();
                    return;
                }
                if ("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        onService = (servicePlaylist != null) ? servicePlaylist.isSamePlaylist(playlist) : true;
                    } else {
                        onService = false;
                    }
                    repeatMode = getCurrentRepeatMode();
                    shuffleMode = getCurrentShuffleMode();
                    newPlaylist = Audio181143_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        setCurrentPlaylistFrom(newPlaylist);
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getCurrentShuffleMode());
                        updateRepeatIcon(getCurrentRepeatMode());
                        if (onService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }
                    // The spinner stops even when the manager returned no playlist.
                    stopRefreshAnimation();
                } else {
                    if (!"teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        if ("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.ERROR".equals(action)) {
                            text = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
                            if (text != null) {
                                // The status travels as an enum name; a name without a matching
                                // PlaylistStatus constant makes valueOf throw.
                                playlistStatus = PlaylistStatus.valueOf(text);
                                switch (playlistStatus) {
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
            }
        }

        /**
         * Replaces the activity's playlist field; the caller then sets its modes and syncs it with
         * the service.
         */
        private void setCurrentPlaylistFrom(Playlist newPlaylist) {
            playlist = newPlaylist;
        }
    }
}
