/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound audio service
 * and downloads through a bound cache service. The Playlist is either built on the spot from
 * resource arrays or obtained from the playlist manager service: loaded from a saved JSON file
 * within a maximum age, or expanded and then saved. After that the activity reacts to local
 * broadcasts from the manager, the audio service, the cache service and the ringtone service.
 * Services are bound and receivers registered in onStart and released in onStop, so the service
 * fields may be null at almost any moment and each use checks first. Track details pass through a
 * progress dialog (id 3) that starts a background lookup, then an info dialog (id 2). Setting a
 * ringtone is a permission flow that parks its request code and track index in fields between
 * callbacks.
 */
package teldedor.radioafrique;

import android.Manifest;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast25174 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.ContextMenuListener, ItemActions.ItemClickListener,
        ItemActions.ItemLongPressListener {
    /**
     * Static, so shared by every instance of this activity; onCreateTrackContextMenu adds the
     * download entries only while it is true.
     */
    private static boolean allowDownload = true;
    /**
     * Static and shared; isParentReachable asks it whether the parent screen can be reached under
     * the "material" key.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share texts use it
     * for the app-name fallback.
     */
    int appId = -1;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Null until it is built in onCreate or delivered by the playlist manager. It can be swapped
     * for the audio service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect. Together with
     * audioBindPending it keeps onStart from issuing a second bind while one is already in flight.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    /**
     * Set when the cache connection comes up and nulled in onStop after unbinding. Every caller
     * falls back to a start-service intent, or skips the action, when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheOperations cacheOperations;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Each receiver field doubles as a "registered" flag: onStart creates and registers only when
     * the field is null, and onStop unregisters and nulls it again.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private int toolbarSwatch;
    /**
     * Each flag gates the matching set-sound action (ringtone, notification, alarm) in
     * onContextItemSelected; the menu item is consumed either way.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * showShareMenu controls the Share entry in the track context menu and its handling.
     * showShareOption decides whether the toolbar share item is kept.
     */
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    /**
     * -1 means no permission flow is pending. The request methods set both fields,
     * onActivityResult and onRequestPermissionsResult read them back, and every end or cancel path
     * resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    /**
     * Holds the most recently started sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 for none. Whichever of
     * setupRecycler or the audio-service connection handles it first resets it to -1, so it plays
     * at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track was requested, the next autoplay point starts track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * True while the info dialog is meant to be on screen. It is saved across recreation and
     * cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose remote lookup came back empty. differsFromLastBadHtml
     * compares against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's description, saved and restored so a recreated dialog
     * scrolls back to the same place.
     */
    int trackInfoScrollY;
    // Track info storage
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. The callbacks compare against it by identity in
     * stillValid, so nulling it marks a running lookup's result as stale.
     */
    AudioItem trackInfoItem;

    /**
     * Running lookup; it is cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The views are looked up lazily. onStop nulls trackTitleView and seekBar, and a null seekBar
     * makes the progress updater and POSITION_CHANGED handling leave the seek bar alone.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * True when the track type and file arrays say the playlist must go through the playlist
     * manager. It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Null whenever the current menu has no refresh item, and startRefreshAnimation then only
     * records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle; it is saved and pushed back to the title view on
     * recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Re-read from the podcast preferences on every onStart, so a changed default takes effect on
     * return.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int actionBarColor = -536870913;
    private int actionBarTextColor = -536870913;

    // Keeps updating the seek bar based on the current playback position.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar is then set to -1
                    // and the time label shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service is playing.
                    // After a pause or stop it ends and must be posted again to resume updating.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here skips the trailing call, which runs only when the seek bar is
                    // gone.
                    return;
                }
                isProgressReset();
            }
        }
    };

    /**
     * One toast is reused by setRepeatMode, so quick successive announcements replace each other's
     * text instead of queueing.
     */
    private Toast toast = null;

    private boolean differsFromLastBadHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml. With lastBadHtml null, "u"
        // gives true; with lastBadHtml "u", "u" gives false; null always gives false.
        boolean retval = false;
        if (html != null && !html.equals(lastBadHtml)) {
            retval = true;
        }
        return retval;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigator with the fixed "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private static boolean isProgressReset() {
        return false;
    }

    private static boolean isTitleRefreshed() {
        return false;
    }

    private static boolean isResetNeeded() {
        return false;
    }

    private static boolean isRefreshAllowed() {
        return true;
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter; the position is whatever unit the audio service reports for
        // getPosition and the seek broadcasts.
        return TimeFormatter.format(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Podcast25174_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        // The layout manager must be in place before saveListPosition or restoreListPosition use
        // it.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the field starts at -1.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Restore saved state
        boolean handleTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore data from previous state
            handleTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = handleTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                handleTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown straight away, and setTrackTitle stores it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Get any passed intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the playlist manager is not already running, this activity decides how to obtain
        // the playlist. When it is running, the playlist arrives later through a manager
        // broadcast.
        if (!Podcast25174_PlaylistManager.isRunning(this)) {
            // Check if we need to expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25174_track_types, R.array.Podcast25174_track_files);
            boolean expandNow = false;
            if (playlistExpandable) {
                needRefreshAction = true;
                expandNow = true;
            }
            if (expandNow) {
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file in
                // the manager's LOAD request.
                long maxAge = 86400000L;
                if (showingTrackInfo || handleTrackInfo) {
                    // Don't wait if we're showing the track info or
                    // we just resumed
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Playlist created in Activity
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast25174/podcast_playlist_9";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Podcast25174_track_files,
                        R.array.Podcast25174_track_titles,
                        R.array.Podcast25174_track_descriptions,
                        R.array.Podcast25174_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.activityClassName = "teldedor.radioafrique.Podcast25174_Episode";
                playlist = trackExpander.build();
                // The list can be wired up immediately here. In the expandable path setupRecycler
                // runs later, when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                setupRecycler();
            }
        } else {
            // Playlist created in PlaylistManager
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; after recreation the values restored
                // from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25174_track_types, R.array.Podcast25174_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restore the state of the refresh animation
            if (Podcast25174_PlaylistManager.isExpanding(this)) {
                // The menu usually does not exist yet at this point, so this normally just sets
                // startProgressWhenReady for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 if there is no default display.
            rotation = display.getRotation();
        }
    }

    private static Playlist.RepeatMode defaultRepeatMode() {
        // Playlists delivered by the manager always get repeat OFF from here, whatever mode was
        // saved by setRepeatMode.
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout slot that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColour, int textColour) {
        // A primary colour of -1 is ignored and the previous swatch value is kept.
        if (primaryColour != -1) {
            this.toolbarSwatch = primaryColour;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect when the user returns from the
        // settings screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service to enable playback
        if (!audioServiceBound && !audioBindPending) {
            // Marked pending before bindService so a second onStart before the connection arrives
            // does not bind again.
            audioBindPending = true;
            Intent intent = new Intent(
                    "teldedor.radioafrique.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The same player type value 2 is set on the service and in every play intent
            // throughout this class.
            intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent intent = new Intent(
                    "teldedor.radioafrique.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // If the service is already bound switch to cache file just in
            // case the user changed settings
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    // When already bound, switch to the shared cache file and merge in this
                    // podcast's own file, as the connection callback does. This picks up settings
                    // changed while the user was away.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Podcast25174_cache.dat");
                }
            }
        }
        // Register audio cache broadcast receivers
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.LOADED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
            audioServiceIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register audio service broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "teldedor.radioafrique.broadcast.STATE_CHANGED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter
                    .addAction("teldedor.radioafrique.broadcast.ERROR");
            audioServiceIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Register SetRingtone Receiver
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceIntentFilter = new IntentFilter(
                    "teldedor.radioafrique.SetRingtoneService.RINGTONE_SET"
            );
            ringtoneServiceIntentFilter
                    .addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
            ringtoneServiceIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
            }
        }

        // Register PlaylistManager receivers
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter
                    .addAction("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-checked on return. EXPANDED triggers a fresh expand
        // request, SAVED triggers a load with a 24-hour maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast25174_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Expand request is waiting, just go ahead and expand it
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Playlist has already been expanded and saved, just load it
                long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so the next setupRecycler can scroll back to
        // it.
        saveListPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Podcast25174_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel background task
        if (cacheSyncTask != null) {
            // Cancelling with interruption lets the background loop stop at its next isCancelled
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (audioServiceBound) {
            // Both bind flags are reset so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
        }

        // Clean up cache service operations and disconnect from cache
        // service
        ItemActions adapter = (ItemActions) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheOperations(null);
        }
        // Called while audioCacheService still holds its value; it is null here if the connection
        // never came up.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister Audio Cache Service Receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Unregister Audio Service Receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtone Receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister Playlist Manager Receivers
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up references to Views used in the progress updater
        trackTitleView = null;
        seekBar = null;

        // Make sure and stop the refresh animation if it is running
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and nulling trackInfoItem makes any late callback fail stillValid.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is running; its presence on restore sets handleTrackInfo in
        // onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no offset is written and the restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with an icon;
        // otherwise it is removed from the inflated menu.
        if (showShareOption) {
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
        // The refresh item stays only when needed. An animation requested before the menu existed
        // is started now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the audio service holds this same playlist and
        // the playlist has a current index. The audio connection callback invalidates the menu so
        // this is re-evaluated once the service arrives.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isActive && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrack.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        boolean consumed = false;
        switch (item.getItemId()) {
            // The repeat items need a playlist. A null announce text means no toast; the mode is
            // still applied and persisted.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The shuffle items are not consumed and fall through to the base class.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            // Stop sends the service's stop action as a start command. It counts as handled even
            // when there is no service.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.share:
                // The share text is chosen in priority order. First comes now-playing text plus
                // the current item's URI when the service is prepared, then the label of the
                // playlist's current item, then "listening to" with the app name. For example,
                // now-playing "Ep 3" with item URI U gives listening_to("Ep 3") + " " + U.
                String announceText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is treated the same as empty text.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        announceText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (announceText.length() > 0) {
                            announceText = announceText + " ";
                        }
                        announceText = announceText + nowPlayingItem.uri;
                    }
                } else if (playlist != null) {
                    int currentPosition = playlist.getCurrentIndex();
                    if (currentPosition != -1) {
                        announceText = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (announceText.length() == 0) {
                    announceText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        announceText);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                boolean found = false;
                // The condition matches onPrepareOptionsMenu. The playlist goes into the manager's
                // shared slot before the episode screen is opened at the current index with
                // CLEAR_TOP.
                if (playlist != null && audioService != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isActive && currentTrack != -1) {
                        found = true;
                        Intent detailIntent = new Intent(this, Podcast25174_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast25174_PlaylistManager.setPlaylist(playlist);
                        this.startActivity(detailIntent);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.refresh:
                // Save state variables
                saveListPosition();
                // Refresh
                expandPlaylist();
                // Two refresh events are logged, one tagged with this screen's id and one without.
                Analytics.logEvent("Podcast", "Refresh", "Podcast25174");
                Analytics.logEvent("Podcast", "Refresh", null);
                consumed = true;
                break;
            default:
                break;
        }
        // A consumed item short-circuits, so the base class only sees items this switch did not
        // handle.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Called before showing a dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 this fills the inflated view from the stored track-info fields. For dialog
        // 3 it starts a new lookup each time the wait dialog is shown.
        switch (id) {
            case 2:
                // Track Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView bodyText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section (artist, album, year, status block, description) shows its
                    // heading, rule and text only when its text is non-empty. Otherwise all three
                    // are set to GONE so no empty heading remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyText != null) {
                            bodyText.setText(trackInfoArtist);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);

                        }
                        if (bodyText != null) {
                            bodyText.setText(trackInfoAlbum);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyText != null) {
                            bodyText.setText(trackInfoYear);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    bodyText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyText != null) {
                            bodyText.setText(trackInfoShoutcast);
                            bodyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.description_line);
                    bodyText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (bodyText != null) {
                            bodyText.setText(trackInfoDescription);
                            bodyText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before layout would have no content to move through.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (bodyText != null) {
                            bodyText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case 3:
                // Wait for track info
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A live stream is resolved remotely unless its URI equals lastBadHtml. In
                        // that case empty info is shown at once without another network request.
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            RemoteTrackInfoCallback trackInfoCallback = new RemoteTrackInfoCallback(this, audioItem);
                            MediaResolver mediaResolver = new MediaResolver(trackInfoCallback);
                            trackInfoTask = mediaResolver;
                            mediaResolver.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        LocalTrackInfoCallback trackInfoCallback = new LocalTrackInfoCallback(this, audioItem);
                        // Asset items are opened from the APK assets, prefixed with the playlist
                        // folder when that folder is set. For example, folder "audio" and URI
                        // "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder leaves "ep1.mp3".
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                            trackInfoTask = assetTrackInfoTask;

                            try {
                                String audioFilepath = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFilepath = audioFolder + "/" + audioFilepath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(
                                        audioFilepath);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(this, audioItem));
                                }

                            }
                        } else {
                            // All other non-live items are resolved from their URI by the stream
                            // task.
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoCallback);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up: the wait dialog is dismissed
                    // through the handler and the failure is logged.
                    if (handler != null) {
                        handler.post(new MissingTrackInfoReporter(this));
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Show Track Info
                LayoutInflater inflater = LayoutInflater
                        .from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                // Dialog 2 keeps its inflated view in trackInfoView. OK and cancel both clear
                // showingTrackInfo so a later state save does not bring it back.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Wait for Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and clears the item so a late result fails
                        // stillValid. removeDialog lets the next showDialog(3) build a fresh
                        // dialog; all of this happens only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfoTask();
                            clearTrackInfoItem();
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Any other id is left to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    private void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        // Context items use the track position as item id and the action as group id, as set up in
        // onCreateTrackContextMenu. An id of -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            AudioItem audioItem;
            boolean logPlay = false;
            switch (item.getGroupId()) {
                case 1:
                    // Set Ringtone
                    if (allowRingtone) {
                        // On API 23 and later the system write-settings grant must come first,
                        // through the settings screen. Otherwise the flow goes straight to the
                        // storage permission. canWriteSystemSettings returns true below API 23.
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    // Set Notification sound
                    if (allowNotification) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    // Set Alarm sound
                    if (allowAlarm) {
                        if (canWriteSystemSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    consumed = true;
                    break;
                case 4:
                    // Share
                    if (showShareMenu) {
                        // Sharing from the menu uses the selected item's label, not the playing
                        // one. A missing playlist or item shows a toast and sends nothing.
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String announceText = formatTrackLabel(audioItem);
                                if (announceText.length() == 0) {
                                    announceText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        announceText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // dialog 3 is shown.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                case 11:
                    // Download and play a file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Download-and-play applies only to remote, non-live items.
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLive()) {
                            // A fresh request code keeps each track's PendingIntent distinct,
                            // since PendingIntents that differ only in extras would otherwise be
                            // matched to one another.
                            int reqCode = IdGenerator.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this,
                                    playlist, position, audioItem.title,
                                    reqCode);
                            if (playIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise the same request goes through a DOWNLOAD start intent
                                // carrying the URI, the autoplay flag and the play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                            audioItem.uri, false, true,
                                            playIntent);
                                } else {
                                    // Download
                                    intent = new Intent(
                                            "teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "teldedor.radioafrique.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "teldedor.radioafrique.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "teldedor.radioafrique.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                // Play is logged once the download is requested, even though
                                // playback only starts when the download completes.
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    // Download a file (notification built in)
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLive()) {
                            // A plain download sends no play intent and sets autoplay to false in
                            // the intent fallback.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        audioItem.uri, false);
                            } else {
                                // Download
                                intent = new Intent(
                                        "teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "teldedor.radioafrique.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "teldedor.radioafrique.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13:
                    // Cancel downloading a file
                    if (playlist != null
                            && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                case 14:
                    // Stream
                    playTrack(position);
                    logPlay = true;
                    consumed = true;
                    break;
                case 15:
                    // Play
                    playTrack(position);
                    logPlay = true;
                    consumed = true;
                    break;
                case 16:
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isActive = playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                            // Pause and stop act only when the service plays this playlist and the
                            // chosen position is its current track. For any other row the action
                            // is consumed without effect.
                            if (isActive && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setPlayWhenReady(true);
                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isActive = playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                            if (isActive && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 2;
                                audioService.setPlayWhenReady(true);
                                intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 18:
                    // Start from beginning
                    boolean startFromBeginning = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, so the next
                    // playTrack starts at 0 because getProgress no longer returns a later
                    // position.
                    if (audioService != null && playlist != null) {
                        boolean isActive = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        if (isActive && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setPlayWhenReady(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            startFromBeginning = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            startFromBeginning = true;
                        }
                        if (startFromBeginning) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or through a DELETE start
                            // intent carrying the URI when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Delete
                                intent = new Intent(
                                        "teldedor.radioafrique.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "teldedor.radioafrique.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    break;
            }
            // The play event is logged for stream, play, and download-and-play when the play
            // intent was built.
            if (logPlay) {
                Analytics.logEvent("Podcast", "Play", "Podcast25174");
            }
            if (consumed) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Request code for the system write-settings screen launched by
     * requestWriteSettingsPermission.
     */
    private static final int CA_REQ_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // The result code is ignored and the setting is re-checked directly. If writing is now
        // allowed, the stored set-sound request resumes with the storage-permission step; if not,
        // the pending state is dropped.
        if (requestCode == CA_REQ_CODE) {
            if (canWriteSystemSettings()) {
                // Write settings allowed
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                // Permission not granted
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty grant results, as when the request is interrupted, count as denied.
        boolean permissionGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm types. For example,
        // code 2 granted sets the stored track as notification sound. Whatever the outcome, the
        // pending state is reset afterwards.
        switch (requestCode) {
            case 1:
                if (permissionGranted) {
                    // permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (permissionGranted) {
                    // permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permissionGranted) {
                    // permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void clearPermissionRequestCode() {
        this.permissionRequestCode = -1;
    }

    private void clearPermissionTrackIndex() {
        this.permissionTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // Play current track in list
                if (audioService != null) {
                    // Play hands this playlist to the service and starts the playlist's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(
                            "teldedor.radioafrique.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast25174");
                }
            } else if (viewId == R.id.pause) {
                // Pause the playing track
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop the playing track
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous track
                if (isPlaylistActive()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next track
                if (isPlaylistActive()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle Mode
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat Mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private int rotation = -1;

    private String formatTrackLabel(AudioItem item) {
        String rval = "";

        // Builds "title (album, artist, date) URI" from the non-empty parts and wraps it in
        // listening_to. For example, title T with only artist A and a parseable date D gives "T
        // (A, D) U". A date that DateParser cannot parse is dropped, so title T with only an
        // unparseable year gives "T () U".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean showingAlbum = album != null && album.length() > 0;
                boolean showingArtist = artist != null && artist.length() > 0;
                boolean showingYear = year != null && year.length() > 0;
                if (showingAlbum || showingArtist || showingYear) {
                    title = title + " (";
                    if (showingAlbum) {
                        title = title + album;
                        if (showingArtist) {
                            title = title + ", " + artist;
                        }
                        if (showingYear) {
                            Date date = DateParser.parse(year);
                            if (date != null) title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (showingArtist) {
                            title = title + artist;
                            if (showingYear) {
                                Date date = DateParser.parse(year);
                                if (date != null) title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (showingYear) {
                            Date date = DateParser.parse(year);
                            if (date != null) title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = title + ")";
                }
                // title is non-empty here, so a single space always separates it from the URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                rval = title + item.uri;
            } else {
                // Without a title only the URI is used. With neither, listening_to receives an
                // empty string.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    rval = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, rval);
    }

    private void setTimeCurrentText(String value) {
        // The view is found lazily and the call does nothing if the layout has no such view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    /**
     * Sets the status text shown as the track title
     *
     * @param title The text to show.
     */
    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is saved for recreation even when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Saves the current position in the list and the player state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored, with NO_POSITION (for example an empty
            // or fully scrolled list) stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The playback state name and current index are written too, but
                        // restoreListPosition reads back only listIndex. commit writes
                        // synchronously.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Restore the last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Without a layout manager the stored position is ignored.
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void startCacheSync() {
        // Each call starts a new task; only the latest one is kept in cacheSyncTask for onStop to
        // cancel.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap in the playlist and, if bound, the cache service.
            recyclerView.setAdapter(new ItemActions(this,
                    this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast25174));
        } else {
            ItemActions adapter = (ItemActions) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheOperations(audioCacheService);
                }
            }
        }

        // Restore last position in list
        restoreListPosition();

        // Autoplay
        if (playlist != null && audioService != null) {
            // Autoplay happens only when the service is stopped, or paused on a different
            // playlist. A paused session on this same playlist is left alone. The requested index
            // is cleared either way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                boolean autoplay = false;
                if (audioService.isStopped()) {
                    autoplay = true;
                } else if (audioService.isPaused()
                        && !isActive) {
                    autoplay = true;
                }
                if (autoplay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isActive = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                boolean autoplay = false;
                if (audioService.isStopped()) {
                    autoplay = true;
                } else if (audioService.isPaused()
                        && !isActive) {
                    autoplay = true;
                }
                if (autoplay) {
                    playTrack(0);
                }
            }
            // Reached only with both playlist and service present; otherwise the autoplay request
            // waits for the service connection callback.
            pendingAutoPlay = false;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String announceText) {
        // The mode goes to the service and to the local playlist separately, since they may hold
        // different Playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored as the enum name under REPEAT_MODE in the
        // "teldedor.radioafrique.SoundBoardActivity" preferences file, not in this activity's own
        // preferences.
        SharedPreferences prefs = getSharedPreferences(
                "teldedor.radioafrique.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        // A toast appears only when a non-empty announcement was passed; the menu items pass null
        // and stay silent.
        if (announceText != null && announceText.length() > 0) {
            if (announceText != null && announceText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(announceText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Callback for local and asset lookups, tied to one item. Results are forwarded only after the
     * lookup task checks stillValid.
     */
    private class LocalTrackInfoCallback implements TrackInfoCallback {
        private final Podcast25174 activity;
        private final AudioItem audioItem;

        public LocalTrackInfoCallback(Podcast25174 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public boolean stillValid() {
            // Identity, not equality: cancelling or starting another lookup replaces or nulls
            // trackInfoItem, which invalidates this callback.
            return audioItem == trackInfoItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            Podcast25174.this.showTrackInfo(audioItem, info);
        }

        @Override
        public void postError() {
            // Clearing both fields ends the lookup. The failure runnable is posted to the UI
            // thread, where it removes the wait dialog and reports the error.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new TrackInfoFailure(activity, audioItem));
            }
        }
    }

    /**
     * Callback for remote lookups of live streams; unlike the local one it records streams that
     * returned nothing.
     */
    private class RemoteTrackInfoCallback implements TrackInfoCallback {
        private final Podcast25174 activity;
        private final AudioItem audioItem;

        public RemoteTrackInfoCallback(Podcast25174 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public boolean stillValid() {
            return audioItem == trackInfoItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // An empty result is detected by identity with the TrackInfo.empty() instance and
            // remembered as lastBadHtml, so the next request for this stream skips the network.
            if (info == TrackInfo.empty()) {
                lastBadHtml = audioItem.uri;
            }
            Podcast25174.this.showTrackInfo(audioItem, info);
        }

        @Override
        public void postError() {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new TrackInfoFailure(activity, audioItem));
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The fields are cleared on the calling thread, while the dialog swap is posted to the
        // handler so it runs on the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed before the info is filled and dialog 2 shown, so
                    // onPrepareDialog(2) sees the new text and a zero scroll offset.
                    removeDialog(3);
                    updateTrackInfoText(item, info);
                    resetScrollY();
                    showingTrackInfo = true;
                    showDialog(2);
                    // This runs after onTrackInfo may have set lastBadHtml, so an empty result for
                    // a stream is logged as "Invalid 7.html".
                    String eventTag = differsFromLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Podcast", "Show Track Info", eventTag);
                }
            });
        }
    }

    private void resetScrollY() {
        trackInfoScrollY = 0;
    }

    private void updateTrackInfoText(AudioItem item, TrackInfo info) {
        // Real info puts the stream title under the item title after a blank line, for example
        // "T", newline, newline, "S". It also builds a multi-line status block with listeners,
        // peak, maximum and bitrate. Null or empty info gives the item title alone and an empty
        // block.
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // online 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = getString(
                    info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are reset to empty, which hides those sections in dialog 2; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFileOnDisk(AudioCacheService service, String fileName) {
        // False for a null service or an empty file name; otherwise the file is checked at the
        // path the service reports for that name.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceReference, whose get result is cast
            // straight to the concrete service type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference
                    .get();
            audioServiceBound = true;

            isProgressReset();

            // Update from service if resumed
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's playlist.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(isRefreshAllowed());
                } else {
                    // When the service already plays the same playlist, its instance is adopted.
                    // The list and the service then share one object, so index and state changes
                    // show up on both sides.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPlayWhenReady(isRefreshAllowed());
                        isRefreshAllowed();
                        ItemActions adapter = (ItemActions) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                isRefreshAllowed();
                // Cache states are re-synced now that the playing item is known.
                startCacheSync();
                // Autoplay is handled here when the playlist was ready before the service
                // connected; setupRecycler covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Enable menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before anything else, so even without a service the list
            // will highlight the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        ItemActions adapter = (ItemActions) recyclerView
                .getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before setupRecycler has created
            // one.
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayWhenReady(true);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "teldedor.radioafrique.extra.TRACK_INDEX",
                    trackIndex);
            // Playback resumes from the cache service's stored progress when it is 0 or more. A
            // negative value leaves SEEK_TO out and the service starts where it chooses.
            if (audioCacheService != null) {
                int seekTo = audioCacheService
                        .getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra(
                            "teldedor.radioafrique.extra.SEEK_TO",
                            seekTo);
                }
            }
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is also used to bind to it.
            if (!audioServiceBound) {
                audioBindPending = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference
                    .get();
            audioCacheBound = true;
            // The cache service switches to the shared cache file and merges this podcast's own
            // file into it, as onStart does when already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast25174_cache.dat");
            isRefreshAllowed();
            // When the service is playing this playlist, playWhenReady is set again once the cache
            // is available.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPlayWhenReady(true);
            }
            ItemActions adapter = (ItemActions) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheOperations(audioCacheService);
            }
            // A sync runs after each cache connection so the list reflects files on disk.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache operations on disconnect; the audioCacheService field
            // itself is left for onStop to clear.
            audioCacheBound = false;
            clearCacheOperations();
            isRefreshAllowed();
            ItemActions adapter = (ItemActions) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setCacheOperations(null);
            }
        }
    };

    private void clearCacheOperations() {
        cacheOperations = null;
    }

    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // True when there is no TelephonyManager at all or the phone type is anything but NONE. A
        // Wi-Fi-only tablet reporting PHONE_TYPE_NONE gives false, and setRingtone then refuses
        // the ringtone type.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Static runnable posted after a failed lookup. It removes the wait dialog, then either shows
     * a toast or falls back to empty info.
     */
    static private class TrackInfoFailure implements Runnable {
        private final Podcast25174 activity;
        private final AudioItem audioItem;

        TrackInfoFailure(Podcast25174 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(3);
                // For a live stream whose URI is the recorded bad one, the empty info dialog is
                // shown instead of an error. Any other failure shows the unable-to-get toast.
                if (audioItem.type.isLive()) {
                    if (activity.differsFromLastBadHtml(audioItem.uri)) {
                        Toast.makeText(activity, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    } else {
                        activity.showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    Toast.makeText(activity, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posted when the wait dialog opens without an item; it dismisses the dialog and shows the
     * same toast.
     */
    static private class MissingTrackInfoReporter implements Runnable {
        private final Podcast25174 activity;

        MissingTrackInfoReporter(Podcast25174 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // The PendingIntent targets the audio service with the caller's request code and no flags.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The play intent carries the track index, the player type, the playlist id if any, the
        // manager's action prefix and a non-empty title. It also nests a PendingIntent to load the
        // saved playlist file, with its own fresh request code.
        Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
        intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX", Podcast25174_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("teldedor.radioafrique.extra.TITLE", title);
        }
        Intent loadIntent = Podcast25174_PlaylistManager.buildLoadIntent(context, "Podcast25174_playlist.json");
        intent.putExtra("teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Visibility is applied first and the flag flipped afterwards. With the initial
                // false the first tick hides the label, the second shows it, and so on.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The code and index are stored first because the answer may arrive in
        // onRequestPermissionsResult or through the rationale dialog's buttons.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog asks first and only OK
            // issues the request. Cancel, any other button or dismissing the dialog drop the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast25174.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPermissionRequestCode();
                                clearPermissionTrackIndex();
                                break;
                            default:
                                clearPermissionRequestCode();
                                clearPermissionTrackIndex();
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPermissionRequestCode();
                        clearPermissionTrackIndex();
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Podcast25174.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage permission already granted the sound is set immediately and the pending
            // state is reset; an unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex) {
        // The state is stored because the result comes back through onActivityResult, which
        // resumes the flow.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent;
                        // OK opens the system write-settings screen for this package and waits for
                        // the result under CA_REQ_CODE.
                        settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:teldedor.radioafrique"));
                        startActivityForResult(settingsIntent, CA_REQ_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        clearPermissionRequestCode();
                        clearPermissionTrackIndex();
                        break;
                    default:
                        clearPermissionRequestCode();
                        clearPermissionTrackIndex();
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearPermissionRequestCode();
                clearPermissionTrackIndex();
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setRingtone(int trackIndex, int type) {
        // Check we can save
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean hasAudioItem = playlist.isValidIndex(trackIndex);
                AudioItem audioItem = null;
                if (hasAudioItem) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Check if it is a live stream
                    boolean isLiveStream = audioItem.type.isLive();
                    // A ringtone can't be set on devices without phone service.
                    if (isLiveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The actual work happens in SetRingtoneService, which receives the item,
                        // the playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        int stringId = -1;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "teldedor.radioafrique.Podcast25174.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Podcast25174_PlaylistManager.class);

        // A bare playlist with the same id, source, modes and episode activity as the onCreate
        // path is placed in the manager's shared slot. The manager then fills it from the resource
        // arrays named in the intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast25174/podcast_playlist_9";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "teldedor.radioafrique.Podcast25174_Episode";

        Podcast25174_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25174_track_files);
        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25174_track_titles);
        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25174_track_descriptions);
        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25174_track_types);
        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast25174_playlist.json");
        // The manager is told to save after expanding, and it answers with PLAYLIST_EXPANDED or an
        // ERROR broadcast.
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Set a flag indicating we want to start the animation when the
        // action view becomes available
        boolean menuChanged = false;
        // If the refresh item exists, its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            menuChanged = true;
        }
        startProgressWhenReady = !menuChanged;
    }

    private void stopRefreshAnimation() {
        // Stop the progress indicator
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu rebuild from restarting the animation.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "teldedor.radioafrique.Podcast25174.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast25174_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", "Podcast25174_playlist.json");
        // The manager reads the playlist from its shared slot, so it is set before the SAVE intent
        // is sent.
        Podcast25174_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "teldedor.radioafrique.Podcast25174.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast25174_PlaylistManager.class);

        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.FILENAME",
                "Podcast25174_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        intent.putExtra(
                "teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Brings cache entries in line with the files on disk and with the player. Runs on a
     * background thread and reads the playlist and audio service fields directly, taking the cache
     * service once at the start; isCancelled is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // The service reference is copied once, so onStop nulling the field does not affect a
            // run in progress.
            final AudioCacheService audioCacheService = Podcast25174.this.audioCacheService;
            Playlist cacheSavePlaylist = playlist;
            if (cacheSavePlaylist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean allowsDownloading = CachePolicy.isQueueEnabled();

                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    AudioItem currentItem;
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise a placeholder item stands in for the comparison.
                    if (isServicePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                boolean cacheItemDownloaded = cacheItem.complete;
                                // An entry marked complete whose file is missing, or complete
                                // while caching is disabled, is marked incomplete again.
                                if (cacheItemDownloaded) {
                                    boolean downloadNeeded = !cacheEnabled || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName);
                                    if (downloadNeeded) {
                                        audioCacheService.setComplete(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state but not marked complete is
                                    // reconciled. A present file with caching on makes it
                                    // complete; otherwise its state goes back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadNeeded = !cacheEnabled || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName);
                                        if (!downloadNeeded) {
                                            audioCacheService.setComplete(itemUri, true);
                                        } else {
                                            audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When queueing is allowed, QUEUED remote non-live items are
                                // handed to the cache service for download.
                                if (allowsDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLive()) {
                                            audioCacheService.downloadFile(item.uri, false);
                                        }
                                    }
                                } else {
                                    // PLAYING or STREAMING left on any item that is not the
                                    // service's current one is reset to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isServicePlaylist || !isCurrentItem) {
                                            audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // Only the current item of the active playlist continues, to have its
                            // live player state written.
                            if (!isServicePlaylist || !isCurrentItem) {
                                continue;
                            }
                            // Playing maps to STREAMING or PLAYING depending on whether the
                            // service streams, and paused maps to PAUSED. A stopped current item
                            // keeps its state and does not mark the run as updated.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without an audio service only the file-on-disk checks run; player states are
                    // left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                boolean cacheItemDownloaded = cacheItem.complete;
                                if (cacheItemDownloaded) {
                                    boolean downloadNeeded = !cacheEnabled || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName);
                                    if (downloadNeeded) {
                                        audioCacheService.setComplete(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadNeeded = !cacheEnabled || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName);
                                        if (!downloadNeeded) {
                                            audioCacheService.setComplete(itemUri, true);
                                        } else {
                                            audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The list is redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isRefreshAllowed();
            String action = intent.getAction();
            // A status change only needs the rows redrawn.
            if ("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URI belongs to this playlist.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast25174.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null) {
                    // A LOADED broadcast matters only for the shared cache file or this podcast's
                    // own file; then the cache states are re-synced and the list redrawn.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast25174_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("teldedor.radioafrique.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                // Error messages are shown only when non-empty.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast25174.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about this playlist
            if (!isPlaylistActive()) {
                return;
            }

            // A state change redraws the rows so their play, pause and download indicators match
            // the service.
            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("teldedor.radioafrique.extra.STATE");
                int playerTypeExtra = intent
                        .getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                // Update the list display
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar follows the broadcast position only while it exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(formatTime(position));
                } else {
                    isProgressReset();
                }
            } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                isTitleRefreshed();
            } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                // An error message replaces the status title and is saved as statusText.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The restart decision is made against the old playlist before it is replaced: a
                // service with no playlist, or with the same one, is given the new instance.
                boolean audioNeedsRestart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        audioNeedsRestart = true;
                    }
                }
                // A loaded playlist always gets repeat OFF and the current shuffle mode,
                // overriding whatever was saved with it.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist cacheSavePlaylist = Podcast25174_PlaylistManager.getPlaylist();
                if (cacheSavePlaylist != null) {
                    playlist = cacheSavePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. The new playlist is synced with the service's current
                    // track first, then bound to the list, then saved back through the manager.
                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    savePlaylist();

                    if (audioNeedsRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isResetNeeded();
                    isProgressReset();
                    isRefreshAllowed();
                    supportInvalidateOptionsMenu();
                }
            } else if ("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist
                expandPlaylist();
            } else if ("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except the playlist is not saved here, since the expand
                // request already asked the manager to save.
                boolean audioNeedsRestart = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        audioNeedsRestart = true;
                    }
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist cacheSavePlaylist = Podcast25174_PlaylistManager.getPlaylist();
                if (cacheSavePlaylist != null) {
                    playlist = cacheSavePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupRecycler();
                    if (audioNeedsRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isRefreshAllowed();

                    supportInvalidateOptionsMenu();
                }

                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("teldedor.radioafrique.Podcast25174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name is turned back into the enum; valueOf throws for a name it
                    // does not know. Only ERROR_EXPANDING stops the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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

    private boolean isPlaylistActive() {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist.
        boolean retval = false;
        if (audioService != null) {
            if (playlist != null) {
                boolean isActive = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (isActive) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    private void syncPlaylistWithService(Playlist serviceSavePlaylist) {
        if (audioService != null) {
            if (serviceSavePlaylist != null) {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.prepareComparison();
                    // When the service holds a different object that describes the same playlist,
                    // the new copy takes over the service's current track. A different playlist
                    // leaves the service untouched.
                    if (!audioServicePlaylist.isSameObject(playlist)) {
                        if (!audioServicePlaylist.isSamePlaylist(serviceSavePlaylist)) {
                            return;
                        }
                        // Synch based on current track
                        int trackIndex = audioServicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if its item matches the service's
                        // current item. Otherwise the item is searched for in the new copy, first
                        // as an item and then by URI. For example, a stale index 4 with the item
                        // found at 6 sets the index to 6.
                        if (trackIndex == -1
                                || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Not a valid current track index, need to find it
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                trackIndex = serviceSavePlaylist.indexOf(currentTrack);
                                if (trackIndex == -1) {
                                    trackIndex = serviceSavePlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (serviceSavePlaylist.isValidIndex(trackIndex)) {
                            serviceSavePlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new copy also takes the service's playback state, so row indicators stay
                    // correct.
                    serviceSavePlaylist.playbackState = audioService.getPlaybackState();
                }
                // The new instance is given to the service even when the service had no playlist.
                audioService.setPlaylist(serviceSavePlaylist);
                audioService.playerType = 2;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as a row no longer in the adapter, is ignored.
        if (position < 0) {
            return;
        }

        Intent detailIntent = new Intent(Podcast25174.this, Podcast25174_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's shared slot, so it is set
        // before the intent goes out.
        Podcast25174_PlaylistManager.setPlaylist(playlist);
        // The detail screen opens through ActivityStarter after the interstitial step.
        AdManager.showInterstitial(this, new ActivityStarter(this, detailIntent));

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Each entry uses the action as group id and the
        // position as item id, matching onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                // Remote items not yet cached get download, stream and transport entries. Local or
                // already-cached items fall to the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isFileCached(audioItem.uri)) {
                    if (allowDownload) {
                        String itemUri = audioItem.uri;
                        CacheItem.CacheState cacheState;
                        boolean canDownload;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while it is streaming.
                        if (audioCacheService != null
                                && (cacheState = audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String itemUri = audioItem.uri;
                    // Cancel appears only while a download is running.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState cacheState;
                    boolean canStream;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null
                            && (cacheState = audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service plays this playlist and the
                    // row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a playing or paused current track, and rewind when the
                    // player position is past 0. For any other row rewind depends on stored
                    // progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // The playlist's own playback state drives these entries. Play is hidden only
                    // for the current track while it is playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as cached.
                    if (audioItem != null && audioCacheService.isFileCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, even without a cache service.
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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

    private boolean canWriteSystemSettings() {
        boolean retval;
        // Write-settings permission exists from API 23; on older versions writing is always
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }
}
