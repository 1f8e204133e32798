/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio35439_PlaylistManager, which is started with intents and answers
 * with local broadcasts; the playlist object itself passes both ways through the manager's static
 * setSharedPlaylist/getSharedPlaylist. Both services and all three broadcast receivers are
 * attached in onStart and detached in onStop, so every service reference must be null-checked
 * between those calls. Shuffle and repeat modes are kept in a shared preferences file, and the
 * list scroll position in per-activity preferences. A long-press menu per track opens a track info
 * dialog, shares the track, starts or stops downloads, or sets the track as ringtone, notification
 * or alarm sound after a two-step permission flow.
 */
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

/** Audio Activity */
public class Audio35439 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.ContextMenuListener,
        ItemActions.ItemClickListener, ItemActions.ItemLongPressListener {

    // Constants
    private static final String PLAYLIST_NAME = "Audio35439_playlist.json";
    /**
     * Cache file of this activity that is merged into the shared "audio_cache.dat" and then
     * deleted each time the cache service connects.
     */
    private static final String CACHE_NAME = "Audio35439_cache.dat";

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it answers
     * isParentReachable for the "material" parent.
     */
    private static AndromoActivity.ParentNavigator navigationHelper = new AndromoActivity.ParentNavigator();

	// UI controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;

	// Menu items
    private MenuItem refreshMenuItem;

    /**
     * Set when audioConnection connects and cleared only in onDestroy, so it may still point at
     * the service after unbinding; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from issuing a
     * second bindService while the first one has not yet connected, and both are reset together in
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * Visibility toggle of the elapsed-time label, flipped on each blinkTask tick.
     */
    private boolean textBlinkOn = false;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * blanked or must be re-read from the service.
     */
    private String statusText;

    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is created and startRefreshAnimation
     * then clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and false again on every onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Track position requested by the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * it is played and reset to -1 by whichever runs first with both a playlist and a service, the
     * service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once playlist and service are both ready; onCreate sets it
     * false and the same two places clear it after use.
     */
    private boolean playFirstTrack;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another.
     */
    private Toast toast = null;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    private AudioCacheOperations trackInfoHelper;
    /**
     * Compared against a stream URI by isNewBadHtml to choose whether a live stream's metadata is
     * fetched; volatile because it may be read from outside the main thread, and saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate fills it from AppInfo.getAppId; it is passed to AppInfo.getAppName when
     * building share text.
     */
    int themeId = -1;

    /**
     * True while the track info dialog is on screen; its two button listeners clear it, and
     * onCreate uses it to tell whether a saved playlist may be reused.
     */
    boolean showingTrackInfo;
    /**
     * Track whose details are being fetched; set before DIALOG_GET_TRACK_INFO is shown, consumed
     * in onPrepareDialog, cleared by showTrackInfo or cancellation, and saved as a Parcelable so a
     * fetch in progress can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog; showTrackInfo fills them and onPrepareDialog reads
     * them, and they are saved in the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Codes 1 to 3 go to requestPermissions for the storage permission and each maps to one
     * RingtoneManager sound type in onRequestPermissionsResult and handleStoragePermission; code
     * 50 is used with startActivityForResult for the system write-settings screen.
     */
    private static final int REQUEST_PLAYLIST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_STORAGE_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_STORAGE_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Request code and track position of the permission flow in progress, -1 when none; they
     * bridge the gap between asking for a permission and handling its result, and every exit path
     * of the flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Managed dialog ids: DIALOG_GET_TRACK_INFO is a progress dialog that starts the metadata
     * fetch, and DIALOG_TRACK_INFO displays the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_VIEW_DETAILS = 6;
    private static final int GROUP_ID_PLAY_BUFFERED_STREAM_AUDIO = 11;
    private static final int GROUP_ID_START_DOWNLOAD_AUDIO = 12;
    private static final int GROUP_ID_STOP_DOWNLOAD_AUDIO = 13;
    private static final int GROUP_ID_STREAM_AUDIO = 14;
    private static final int GROUP_ID_STREAM_VIDEO = 15;
    private static final int GROUP_ID_PAUSE_AUDIO = 16;
    private static final int GROUP_ID_STOP_AUDIO = 17;
    private static final int GROUP_ID_RESET_POSITION_AUDIO = 18;
    private static final int GROUP_ID_DELETE_AUDIO = 19;

    /**
     * Colour used for the main controls and texts and for active shuffle or repeat icons;
     * applyThemeColors replaces these starting values during onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for inactive shuffle and repeat icons, derived from accentColor in applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // Enabled features
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper whether the "material" parent can be navigated to from
        // this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
       // Candidate parent activity class names come from the activity_000_classes string array.
       return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio35439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
		// Inflates audio_main, which holds the recycler, the control stub and the content ad
		// container looked up in onCreate.
		setContentView(R.layout.audio_main);
	}

	// Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance;
            // later code null-checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar can only show real progress once the service is known, so it is
            // refreshed first.
            updateSeekBar();

            // Restart timer if paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            // Update playlist
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Get new updated playlist from service
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);

                        // Reapply adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Update service list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                }

                // Play selected track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Update indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection, producing the cache service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Initialize cache
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_NAME);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoHelper is dropped along with the cache binding.
            trackInfoHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible while playback is
     * paused; stopTimeBlink stops the timer and leaves the label visible. Ticks are ignored until
     * currentTimeView has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 if no display was returned.
     */
    private int rotation = -1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio35439_activity_title);

        // Initialize music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize play button
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Initialize pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize previous button
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Initialize next button
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Initialize shuffle toggle button
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Initialize repeat toggle button
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: unlike the buttons it is used without a null check, and many
        // later methods read its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is only looked up once, keeping any value already set.
        if (themeId == -1) themeId = AppInfo.getAppId(this);


        // Get saved state
        boolean restoringTrackInfo;
        // Keys read here are the ones written by onSaveInstanceState; missing strings come back
        // null and missing ints default to 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text at once keeps the control bar from showing an empty title
            // until the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Handle intents
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // Load playlist
        if (!Audio35439_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio35439_track_types, R.array.Audio35439_track_files);
            if (playlistExpandable) {
                // Show refresh action
                needRefreshAction = true;

                // Try loading playlist from filesystem
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Load playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio35439/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio35439_track_files, R.array.Audio35439_track_titles,
                        R.array.Audio35439_track_descriptions, R.array.Audio35439_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Display playlist
                refreshAdapter();
            }
        } else {
            // Start animation (when ready)
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio35439_track_types, R.array.Audio35439_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio35439_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure correct volume handling (for adjustments when stopped)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Determine display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 tells applyThemeColors to take colours from the toolbar theme until a palette swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cleanup
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and a player type of 0 are sent with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playIntent = new Intent("teldedor.radioafrique.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound by an intent built on the application context, but the
        // binding belongs to this activity and is undone in onStop.
        if (!cacheBound)
            bindService(new Intent("teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Initialize audio receiver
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

        // Initalize ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.SetRingtoneService.RINGTONE_SET");
            filter.addAction("teldedor.radioafrique.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Initalize playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Get saved playlist
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            // Check playlist status
            PlaylistStatus status = Audio35439_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Get newly expanded playlist from file
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try loading playlist from filesystem
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save current track
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio35439_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbind from audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister audio receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleanup
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is stopped while the activity is not visible.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save state
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Restored in onCreate
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu options) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, options);
		if (!shareMenuAllowed) {
        	options.removeItem(R.id.share);
        } else {
            MenuItem shareItem = options.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		if (needRefreshAction) {
			// The refresh item is stored so startRefreshAnimation and stopRefreshAnimation can
			// expand and collapse its action view.
			refreshMenuItem = options.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
        } else {
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}
		// The base class overload receives the inflater and the menu along with true.
		return super.onCreateOptionsMenu(inflater, options, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu options) {
        // Check shuffle mode
        MenuItem shuffleModeItem = options.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check repeat mode
        MenuItem repeatModeItem = options.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                // Repeat modes map one-to-one onto the three radio entries, with OFF also covering
                // unknown values.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
    	switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With a prepared service the message is the formatted listening_to text of the
                // now-playing title (skipped when it is empty or equals no_track) followed by a
                // space and the URI for remote items; for a remote item without usable title only
                // the URI is sent.
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) message += (" ");
                        message += (audioItem.uri);
                    }
                } else {
                    // Without a prepared service the message is built from the playlist's current
                    // track; a current index of -1 leaves it empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty message falls back to listening_to formatted with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
			    // This entry always only shows the no_current_track message.
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
    			break;
            case R.id.refresh:
                // The list position is saved before expansion so the rebuilt list can scroll back
                // to it.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio35439");
                Analytics.logEvent("Audio", "Refresh", null);
    			break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries only act when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop is sent as a service intent using the service's own stop action and class.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
    	}
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
    	return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int vibrantSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantSwatch);
    }

    /**
     * Sets accentColor from the swatch or, for -1, from the toolbar theme's text colour, derives
     * secondaryColor from it, then tints the controls: play, pause, previous, next and both time
     * labels and the title get the accent, the shuffle and repeat indicators the secondary colour.
     */
    private void applyThemeColors(int vibrantSwatch) {
        if (vibrantSwatch == -1) {
            // Default to theme color
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                vibrantSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = vibrantSwatch;
            }
        } else {
            accentColor = vibrantSwatch;
        }
        secondaryColor = accentColor;
        // If the theme does not resolve, secondaryColor equals accentColor, so active and inactive
        // indicators look the same.
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Highlight play symbol
        ImageView playItem = (ImageView) findViewById(R.id.play);
        if (playItem != null) {
            playItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Highlight pause symbol
        ImageView pauseItem = (ImageView) findViewById(R.id.pause);
        if (pauseItem != null) {
            pauseItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Highlight track title and time
        TextView titleItem = (TextView) findViewById(R.id.track_title);
        if (titleItem != null) {
            titleItem.setTextColor(accentColor);
        }
        TextView timeItem = (TextView) findViewById(R.id.time_current);
        if (timeItem != null) {
            timeItem.setTextColor(accentColor);
        }

        // Highlight previous symbol
        ImageView prevItem = (ImageView) findViewById(R.id.prev);
        if (prevItem != null) {
            prevItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Highlight next symbol
        ImageView nextItem = (ImageView) findViewById(R.id.next);
        if (nextItem != null) {
            nextItem.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Highlight shuffle and repeat indicators
        ImageView shuffleItem = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleItem != null) {
            shuffleItem.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatItem = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatItem != null) {
            repeatItem.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Highlight total time
        TextView totalTimeItem = (TextView) findViewById(R.id.time_total);
        if (totalTimeItem != null) {
            totalTimeItem.setTextColor(accentColor);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        // Play track immediately
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio35439");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_VIEW_DETAILS, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isOnCellular()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            AudioListAdapter.addTrackActions(menu, position, playlist, audioService, cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            // Didn't come from menu
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting pendingTrackItem before showDialog matters because onPrepareDialog reads it
            // to start the metadata fetch.
            case GROUP_ID_VIEW_DETAILS:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs the system write-settings permission first and then storage
            // access; without the first, the settings screen is requested and onActivityResult
            // later continues to handleStoragePermission.
            case GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_PLAYLIST_STORAGE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PLAYLIST_STORAGE_PERMISSION, index);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_NOTIFICATION_SOUND_STORAGE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_STORAGE_PERMISSION, index);
                    }
                }
                break;
            case GROUP_ID_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_ALARM_SOUND_STORAGE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_STORAGE_PERMISSION, index);
                    }
                }
                break;
            // Share text comes from buildNowPlayingText; a missing item or playlist shows an error
            // instead and no chooser starts.
            case GROUP_ID_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int errorStringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorStringId = R.string.error_no_playlist;
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Share
                        startActivity(intent);
                    }
                }
                break;
            // For a remote, non-live track a PLAY intent for the service is wrapped in a
            // PendingIntent and handed to the cache service, which is to fire it when the download
            // is ready; the play intent also carries a PendingIntent that reloads PLAYLIST_NAME
            // through the playlist manager. Each PendingIntent gets its own request code from
            // IdGenerator so the two do not match each other.
            case GROUP_ID_PLAY_BUFFERED_STREAM_AUDIO:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent playIntent = new Intent("teldedor.radioafrique.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", index);
                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio35439_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("teldedor.radioafrique.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio35439_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra("teldedor.radioafrique.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.downloadFile(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio35439");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay; live items and local items are skipped silently.
            case GROUP_ID_START_DOWNLOAD_AUDIO:
                // Start download
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // Synchronize cache service
                            cacheService.downloadFile(playlistItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case GROUP_ID_STOP_DOWNLOAD_AUDIO:
                // Stop download
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case GROUP_ID_STREAM_AUDIO:
            case GROUP_ID_STREAM_VIDEO:
                // Play track
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio35439");
                break;
            // Pause and stop only act when the service is playing this playlist and the chosen row
            // is its current track, so a menu opened on another row does not stop playback.
            case GROUP_ID_PAUSE_AUDIO:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case GROUP_ID_STOP_AUDIO:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // On the current track of this playlist the player seeks to 0 and the stored progress
            // is cleared; on any other track only the stored progress is cleared, which needs the
            // cache service. The list redraws only if something changed.
            case GROUP_ID_RESET_POSITION_AUDIO:
                // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file directly through a bound cache service or by a DELETE
            // intent otherwise.
            case GROUP_ID_DELETE_AUDIO:
                // Delete downloaded audio
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        } else {
                            // Synchronize cache service
                            cacheService.deleteCachedFile(playlistItem.uri);
                        }
                    }
                }
                break;
            default:
                // Didn't come from here
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                dialog = trackInfoDialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // state is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request creates a fresh one; with no task running the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each detail row (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // Set album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                // Set year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // Set shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                // Set description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to right position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Start metadata task
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoCallback resolveCallback =
                                info -> showTrackInfo(item, info);
                        MediaResolver resolveTask = new MediaResolver(resolveCallback);
                        trackInfoTask = resolveTask;
                        resolveTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = info -> showTrackInfo(item, info);
                    // Assets are opened through the AssetManager; with playlist folder "music" and
                    // item URI "a.mp3" the path becomes "music/a.mp3", while a null or empty
                    // folder leaves the URI as is.
                    if (item.isAsset()) {
                        // Asset file
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filePath = item.uri;
                            String albumFolder = playlist.folder;
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                filePath = albumFolder + "/" + filePath;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An unreadable asset clears the task state and shows
                            // its title and description only.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        }
                    } else {
                        // Other sources
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no track to look up, the progress dialog is removed and an error shown
                // through the handler, so it happens after the dialog has finished showing.
                if (handler != null) {
                    handler.post(() -> { removeDialog(DIALOG_GET_TRACK_INFO); Toast.makeText(this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // If request is cancelled, the result arrays are empty.
            case REQUEST_PLAYLIST_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play track
                if (audioService != null) {
                    // Set playlist and reset outside tracking flag
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio35439");
                }

            } else if (id == R.id.pause) {

                // Pause track
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                // Stop playing media
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                // Skip to previous track
                if (isPlayingPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                // Skip to next track
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int errorStringId = R.string.error_no_playlist;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Updates the control bar from the service's local broadcasts, but only while the service's
     * playlist matches this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;

            if (!isPlayingPlaylist()) {
                // Ignore notifications from other activities
                return;
            }

            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {

                // Handle state changes
                String state = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused swaps to the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    // Stopped zeroes the position and blanks the title unless it already reads
                    // no_track; the seek bar is looked up again because onStop may have dropped
                    // it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // Clear track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {

                // Handle position changes
                if (seekBar == null) return;
                seekPosition = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));

            } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {

                // No action needed

            } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Handle title changes
                String text = intent.getStringExtra("teldedor.radioafrique.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; while the service is stopped, a non-empty title
                // is blanked unless the current status already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {

                // Handle errors
                String text = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a missing message leaves it as it is.
                if (text != null) {
                    setTrackTitle(text);
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"teldedor.radioafrique.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed for errors either
                "teldedor.radioafrique.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the current one, a
     * failed load triggers expansion, and expansion end or failure stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Track current service playlist
                boolean prevAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before replacing the playlist because getRepeatMode and
                // getShuffleMode can fall back to the playlist's own values.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // Get loaded playlist
                Playlist loaded = Audio35439_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Don't reset repeat and shuffle mode
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Find position of current track
                    syncServicePlaylist(playlist);

                    // Rebuild adapter
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    // Set service playlist
                    if (prevAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update seek bar if necessary
                    updateSeekBar();

                    // Restart timer if paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }

            } else if ("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand playlist
                expandPlaylist();

            } else if ("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Track current service playlist
                boolean prevAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // Get expanded playlist
                Playlist expanded = Audio35439_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    // Don't reset repeat and shuffle mode
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Find position of current track
                    syncServicePlaylist(playlist);

                    // Rebuild adapter
                    refreshAdapter();

                    // Update indicators
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Set service playlist
                    if (prevAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Completed expanding list; stop animation
                stopRefreshAnimation();

            } else if ("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Do nothing

            } else if ("teldedor.radioafrique.Audio35439.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Handle error
                String statusString = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Background task that reconciles cache entries of every playlist track with the files on disk
     * and with the service's playback, reading state through owner; it returns true when any entry
     * changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio35439 owner;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist playlist = owner.playlist;
            boolean needsUpdate = false;
            if (playlist != null && owner.cacheService != null) {
                // CachePolicy decides whether cached files may count at all and whether queued
                // downloads may start.
                boolean allowFileCache = CachePolicy.isCacheEnabled();
                boolean allowQueue = CachePolicy.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean currentTrackIsPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared against
                    // instead, so no track counts as current.
                    AudioItem serviceItem = currentTrackIsPlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int limit = owner.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        boolean isCurrentTrack = item.isSameItem(serviceItem);
                        if (owner.cacheService.hasEntry(key)) {
                            // Is the track fully cached?
                            CacheItem cacheItem = owner.cacheService.getItem(key);
                            // A complete entry whose file is missing or not allowed is marked
                            // incomplete; a DOWNLOADED but incomplete entry becomes complete if
                            // its file exists and otherwise falls back to NONE.
                            if (cacheItem.complete) {
                                if (!(allowFileCache && owner.cacheFileExists(cacheItem.fileName))) {
                                    // Downloaded file not found
                                    owner.cacheService.setComplete(key, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Ensure audio file exists
                                if (allowFileCache && owner.cacheFileExists(cacheItem.fileName)) {
                                    // Cached file found
                                    owner.cacheService.setComplete(key, true);
                                } else {
                                    // Key found without cached file
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            // Is audio queued for caching?
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote non-live tracks are handed to the download queue; a
                            // PLAYING or STREAMING mark on a track that is not the service's
                            // current one is changed to STOPPED.
                            if (allowQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLive()) {
                                    owner.cacheService.downloadFile(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!currentTrackIsPlaylist || !isCurrentTrack)) {
                                // Stop buffering and playing
                                owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }
                        // The current track's entry is set to STREAMING, PLAYING or PAUSED after
                        // the service's state; a service neither playing nor paused leaves the
                        // entry unchanged.
                        if (currentTrackIsPlaylist && isCurrentTrack) {
                            // Set current state
                            AudioCacheService service;
                            CacheItem.CacheState nextState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    service = owner.cacheService;
                                    nextState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = owner.cacheService;
                                    nextState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                service = owner.cacheService;
                                nextState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(key, nextState);
                            needsUpdate = true;
                        }
                    }
                } else {
                    // Ensure that audio files exists
                    int limit = owner.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String key = item.uri;
                        if (owner.cacheService.hasEntry(key)) {
                            // Is the track fully cached?
                            CacheItem cacheItem = owner.cacheService.getItem(key);
                            if (cacheItem.complete) {
                                if (allowFileCache && owner.cacheFileExists(cacheItem.fileName)) {
                                    // Downloaded file found
                                    continue;
                                }
                                // Key found without cached file
                                owner.cacheService.setComplete(key, false);
                            } else {
                                // Is the track cached?
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowFileCache && owner.cacheFileExists(cacheItem.fileName)) {
                                    // Cached file found
                                    owner.cacheService.setComplete(key, true);
                                } else {
                                    // Key found without cached file
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            needsUpdate = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean)result;
            if (!isCancelled() && needsUpdate && owner.recyclerView != null) {
                // Update list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks the path the cache
     * service gives for it.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Aligns the service playlist with a newly loaded playlist
    private void syncServicePlaylist(Playlist newList) {
        // If the service holds a different playlist, nothing is changed and the service keeps it;
        // otherwise the service's current track is located in the new list, its playback state
        // copied, and the new list set on the service.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the comparisons below.
                Playlist.prepareComparison();
                // When the service already holds the very object in the playlist field, no index
                // mapping is needed; the callers pass that same field, so this mainly skips work
                // when the list was not replaced.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's current index is kept if the item there is the one playing;
                    // otherwise the playing item is searched in the new list, first by item and
                    // then by URI, e.g. a track playing at index 3 that now sits at index 5 moves
                    // the cursor to 5. A result of -1 leaves the new list's index unchanged.
                    int oldTrack = serviceList.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.areSame(serviceList.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrack = newList.indexOf(currentItem);
                            if (oldTrack == -1) {
                                oldTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(oldTrack)) {
                        newList.setCurrentIndex(oldTrack);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Publishes an empty playlist skeleton with the fixed id, current modes and this class name,
     * then asks the manager to fill it from the four resource arrays and save it under
     * PLAYLIST_NAME; the answer arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Set playlist
        Intent expandIntent = new Intent("teldedor.radioafrique.Audio35439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio35439_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio35439/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The skeleton must be set before the service starts, as it travels through the shared
        // static slot and not through the intent.
        Audio35439_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio35439_track_files);
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio35439_track_titles);
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio35439_track_descriptions);
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio35439_track_types);
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        expandIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start animation
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setSharedPlaylist before the service starts.
     */
    private void savePlaylist() {
        // Set playlist
        Intent saveIntent = new Intent("teldedor.radioafrique.Audio35439.PlaylistManager.action.SAVE", null,
                this, Audio35439_PlaylistManager.class);
        saveIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio35439_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read PLAYLIST_NAME with the given maximum age; the result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load saved playlist
        Intent loadIntent = new Intent("teldedor.radioafrique.Audio35439.PlaylistManager.action.LOAD", null,
                this, Audio35439_PlaylistManager.class);
        loadIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        loadIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the list adapter on first use or gives the existing one the new playlist, scrolls to
     * the saved position, then performs a pending auto-play when both playlist and service exist.
     */
    private void refreshAdapter() {
        // Create list adapter
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio35439));
        } else {
            AudioListAdapter rowAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (rowAdapter != null) {
                rowAdapter.setPlaylist(playlist);
            }
        }

        // Restore position
        restoreListPosition();

        // Auto play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on a different playlist;
                // && binds tighter than ||, so a service paused on this same playlist is left
                // alone. Either way the request is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that position and the service
     * exists, sets the playlist on the service and sends a play intent with the position; a
     * service not yet bound is bound with that same intent, otherwise the seek bar is refreshed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Set playlist and reset outside tracking flag
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayWhenReady(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Show track info
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist matches them; most
     * UI updates depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean isMatching = false;
        if (audioService != null && playlist != null) {
            Playlist audioList = audioService.getPlaylist();
            isMatching = playlist.isSamePlaylist(audioList);
        }
        return isMatching;
    }

    /**
     * statusText is always updated, even when the title view is not found, so the text can still
     * be saved and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service plays
     * this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int iconTint;
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconTint = secondaryColor;
                break;
            case SHUFFLE:
                iconTint = accentColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconTint = secondaryColor;
                shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending with the
     * accent tint; OFF and other modes show the repeat icon with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int iconTint;
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) return;
        switch (repeatMode) {
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconTint = accentColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iconTint = accentColor;
                break;
            case OFF:
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconTint = secondaryColor;
                repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each once: the
     * service's list is only shuffled separately when it is a different object from this playlist.
     * The mode is then stored in the shared preferences and announced if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.isSameObject(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service, the playlist, the icon and the preferences all receive the new mode; a null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference takes precedence; since loadSavedRepeatMode reads it with a default of
     * OFF, the fallbacks to playlist, service and OFF only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Stored names must match RepeatMode constants; valueOf throws for anything else.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * The stored name must match a ShuffleMode constant for valueOf.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * One shared store for shuffle and repeat modes, under a fixed name. getPreferences, used for
     * the list position, is instead private to this activity class.
     */
    private SharedPreferences getPrefs() {
        String name = "teldedor.radioafrique.AudioActivity";
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first row, or row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 if none), plus the playlist's playback state name and
     * current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) itemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again, then either shows the service's live progress and duration when
     * it plays this playlist, or resets the whole control bar to the stopped "no track" state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The duration becomes the seek bar maximum, so positions and durations share
                    // one unit; getPosition and getDuration return -1 when unknown, shown as
                    // "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // Make sure the track title has been correctly initialized
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeVal;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeVal = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeVal = "0:00";
                    }
                    setCurrentTime(timeVal);
                    int totalPosition = audioService.getDuration();
                    timeVal = totalPosition != -1 ?
                            TimeFormatter.format(totalPosition) : "0:00";
                    setTotalTime(timeVal);
                    if (audioService.isPlaying()) {
                        // While playing, the first progress update is scheduled one second ahead;
                        // progressUpdater then reschedules itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags only seek when the service plays this playlist, but the elapsed-time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs currentTimeView to have been looked up; before that the blink timer is left running.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates position and elapsed time once per second while the service is playing and stops
     * rescheduling itself as soon as it is not; a position of -1 is passed to the seek bar as is
     * and shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                String timeVal;
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeVal = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeVal = "0:00";
                    }
                    setCurrentTime(timeVal);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Null or empty text is ignored; otherwise the single reused toast shows the new text.
     */
    private void showToast(String text) {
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
     * True when there is no TelephonyManager or the device reports any phone type other than
     * PHONE_TYPE_NONE; it gates the ringtone entry and the ringtone check in setAsSound.
     */
    private boolean isOnCellular() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callback of the metadata tasks; it clears the task state at once and posts the dialog work
     * through the main-thread handler, since it may be called from a task's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Only the exact TrackInfo.empty() instance counts as no info. With info, the
                    // title becomes the track title, two line separators and the stream title
                    // (just the track title if the stream title is empty), and the shoutcast text
                    // lists online status, current and unique listeners, peak, maximum and bitrate
                    // on separate lines.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
                                (audioItem.title + separator + separator + trackInfo.getStreamTitle()) :
                                audioItem.title;
                        boolean online = trackInfo.online != 0;
                        trackInfoShoutcast = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners
                                ) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied, so those rows stay hidden; the
                    // description comes from the playlist item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Audio",
                            "Show Track Info",
                            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds listening_to text from the title plus any of artist, album and year in parentheses,
     * then a space and the URI for remote items; e.g. title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Without a title the URI alone is used, or an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artistVal = audioItem.artist;
                String albumVal = audioItem.album;
                String yearVal = audioItem.year;
                boolean hasArtist = artistVal != null && artistVal.length() > 0;
                boolean hasAlbum = albumVal != null && albumVal.length() > 0;
                boolean hasYear = yearVal != null && yearVal.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artistVal;
                        if (hasAlbum) {
                            nowPlayingText += (", " + albumVal);
                        }
                        if (hasYear) {
                            nowPlayingText += (", " + yearVal);
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += albumVal;
                        if (hasYear) {
                            nowPlayingText += (", " + yearVal);
                        }
                    } else if (hasYear) {
                        nowPlayingText += yearVal;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String urlVal = audioItem.uri;
                if (urlVal != null && urlVal.length() > 0) {
                    // Show URL when no title present
                    nowPlayingText = audioItem.uri;
                } else {
                    // Give up
                    nowPlayingText = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Remembers the request first so onRequestPermissionsResult or the rationale dialog can find
     * the track later; if storage access is already granted the sound is set immediately and the
     * request cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Permission not yet granted. Explain to the user why you need permission.
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio35439.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Erase request info
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Erase request info
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio35439.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case REQUEST_PLAYLIST_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_STORAGE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Remove request info
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, and the listener tells them apart by the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * for ringtones a phone-capable device; each failure shows its own message, and only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        CharSequence warningText = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this,
                                warningText,
                                Toast.LENGTH_LONG).show();
                    } else if (!isOnCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("teldedor.radioafrique.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("teldedor.radioafrique.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    int errorStringId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorStringId = R.string.error_no_playlist;
                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence text = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this,
                    text,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then offers to open the system write-settings screen for this
     * package; the answer returns to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
     * while Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:teldedor.radioafrique"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Erase request info
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The write-settings permission is granted at runtime only from Android M on; earlier versions
     * are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True for any non-null string that differs from lastBadHtml, including when lastBadHtml is
     * null.
     */
    private boolean isNewBadHtml(String htmlToCheck) {
        return htmlToCheck != null && !htmlToCheck.equals(lastBadHtml);
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the fully mounted external storage state counts; read-only or absent storage returns
     * false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any remembered request, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
