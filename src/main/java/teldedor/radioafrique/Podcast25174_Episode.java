/*
 * Shows one podcast episode from a shared playlist, drives its playback through a bound
 * AudioService, and manages its offline copy through a bound AudioCacheService. onCreate inflates
 * the controls and wires the buttons. onStart loads the playlist, picks the track to show, binds
 * both services and registers three local broadcast receivers. onStop saves cache state and
 * releases every binding and receiver. The service callbacks and the receivers then keep the seek
 * bar, play/pause buttons, status text, download progress and menu items in step, always filtering
 * by the shown track (trackIndex and getCurrentFile), which is the state nearly every method
 * reads.
 */
package teldedor.radioafrique;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import teldedor.radioafrique.CacheItem.CacheState;

import java.util.Date;

/**
 * Each binding and receiver set up in onStart is torn down in onStop, so between those calls
 * either service reference can be null and every use checks for it first.
 */
public class Podcast25174_Episode extends AndromoActivity {
    /**
     * Ids of the context-menu items added at runtime by onCreateContextMenu; onContextItemSelected
     * switches on them, so each value must stay distinct from the others.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

    /**
     * Gates the download entries in the options menu (onPrepareOptionsMenu) and in the context
     * menu; when false, neither menu offers them.
     */
    private static boolean downloadsEnabled = true;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set only once onServiceConnected gets a live service, while audioBindPending
     * marks a bind request already made; onStart binds only when both are false, so it never binds
     * twice, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    /**
     * Same pair of flags for the cache service connection, checked by onStart and cleared by
     * onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with an icon; when
     * false, it removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Flipped on each tick of timeBlinker to alternate the current-time label between shown and
     * hidden while playback is paused.
     */
    private boolean timeBlinkVisible;

    /**
     * ARGB tint for the play/pause icons and the time, status, track and date labels;
     * applyAccentColor replaces it with the toolbar theme's text colour or with the colour the
     * toolbar swatch supplies.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background colour from the toolbar swatch, applied to the controls bar and the episode
     * header in onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Index of the shown item in playlist, or -1 while nothing is shown. showTrack sets it only
     * after the playlist returns an item for the index, and it is saved and restored through the
     * "Track" key.
     */
    private int trackIndex = -1;
    /**
     * Looked up once in onCreate and used to name the podcast in the analytics event that
     * showTrack sends.
     */
    int podcastId = -1;

    /**
     * View references are looked up lazily with findViewById. seekBar and statusTextView are
     * cleared in onStop, so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private TextView statusTextView;

    /**
     * Filled in onCreateOptionsMenu and null before the menu exists; each method that changes
     * their visibility checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Play mode used by the play button and the Play context item. onStart overwrites it from
     * PodcastPreferences each time, so a change made in the preferences screen takes effect on
     * return.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows. After the audio service connects it can be the service's own
     * instance (see onServiceConnected), so its current index then follows the player.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created on the thread that builds the activity; used only to restore the status text a few
     * seconds after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Kept as single instances so updatePlayPauseButtons can swap the button container's click
     * action between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Tap on the play button: starts the shown track with the preferred play mode, then logs a
     * "Play" analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast25174");
        }
    }

    /**
     * Tap on the pause button: pausePlayback acts only when the service is on this playlist and
     * this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Finds the seek bar on first use and caches it. onStop clears the cache, and updateSeekBar
     * always looks the view up again, so the view is never held across a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Reconciles this screen's playlist with the one the audio service holds as soon as the bind
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; if it yields null, the method returns
            // early and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Update the seek bar
            updateSeekBar();

            // Update against current playlist
            if (playlist != null) {
                // With a playlist already on screen: if the service holds an equal, non-empty
                // playlist, that instance is adopted so both share indices and state. If the
                // service holds a different one, it is replaced only while it is not preparing,
                // playing or paused, so a podcast playing elsewhere keeps playing. An empty or
                // missing service playlist is always replaced.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // AudioService playlist matches our playlist
                        playlist = audioServicePlaylist;
                    } else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing && audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing && audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        // The value 2 matches the PLAYER_TYPE extra this class puts in every start
                        // and play intent, and the value the STATE_CHANGED receiver and the branch
                        // without a playlist below require.
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The Go To Current Track item depends on the service's playlist, which may have
                // changed above, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // Is this track paused in the audio service?
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // If the service is paused on the shown track, the time label starts blinking,
                    // as it would after a Paused broadcast.
                    AudioItem currentFromAudioService = playlist.getCurrentItem();
                    if (currentFromAudioService != null) {
                        if (currentFromAudioService.isSameItem(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // Take over the audio service's playlist if it belongs to this activity
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen takes over the service's playlist only
                // when it is non-empty, was set with player type 2 and names this activity, either
                // by its class name or by a key contained in the class name.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisActivityName = Podcast25174_Episode.this.getClass().getName();
                    if (thisActivityName.equals(audioServicePlaylist.activityClassName) || thisActivityName.contains(audioServicePlaylist.activityKey)) {
                        // Show the track from the audio service
                        playlist = audioServicePlaylist;
                        // Shows the track the service is currently on, which also sets trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // The system calls this when the service dies unexpectedly; clearing the reference makes
        // every later service check fall back to its unbound path.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it selects the shared cache file and then refreshes the
     * shown track's status, position and menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // The bound flag is set before the null check, so onStop still unbinds even if the
            // reference turns out empty.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // switchFile is called with the shared file name before mergeAndDelete with this
                // podcast's file name; onStart repeats the same pair when the service is already
                // bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast25174_cache.dat");

                if (playlist != null) {
                    // playlist.getItem returns null for trackIndex -1 or any other index it does
                    // not accept, which skips the status and position refresh.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update status from cache
                        updateCacheStatus(item.uri);

                        // Update progress display
                        boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                        // When the player is on this track, its live position wins and the seek
                        // bar is updated from it. Only otherwise is the position stored in the
                        // cache restored.
                        if (!isPlaying) {
                            restoreSavedPosition(item.uri);
                        }
                    }

                    // Runs even without a shown item; updateCacheMenuItems then hides every
                    // download-related item.
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick applies the current phase and then flips it. Starting from false, the first tick
     * hides the label, the next shows it, and so on. stopTimeBlink forces the label visible
     * afterwards.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second. It is posted on the seek bar by updateSeekBar and reposts
     * itself only while the service is playing, so it stops on pause or stop, or once onStop has
     * nulled seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                boolean playingOrPaused = (audioService.isPlaying() || audioService.isPaused());
                if (playingOrPaused) {
                    // Positions are written only when the service is on this playlist and this
                    // track; otherwise the loop keeps running without touching the display.
                    boolean playingThisTrackFromThisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
                    if (playingThisTrackFromThisPlaylist) {
                        int currentPosition = audioService.getPosition();
                        // A position of zero or less shows 0:00 rather than a formatted value.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        } else {
                            // Reset time
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Screen title used as the name of analytics events.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens this screen can navigate up to, listed as class names in a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is delegated to the shared ParentNavigator under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Order matters: the playlist and track are resolved first, so that the service callbacks,
     * which may arrive later, already see the right trackIndex to compare against.
     */
    public void onStart() {
        super.onStart();

        // Read the current playlist if there is one
        if (playlist == null) {
            // Keeps a playlist already held, for example one adopted from the service during an
            // earlier start.
            playlist = Podcast25174_PlaylistManager.getPlaylist();
        }

        // Show current track
        if (playlist != null) {
            int trackIndexToShow = -1;

            // Read track index from saved instance state
            if (trackIndex != -1) {
                trackIndexToShow = trackIndex;
            } else {
                // Read track index from intent
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }

            // Show current track
            if (trackIndexToShow != -1) {
                showTrack(trackIndexToShow);
            }
        }

        // Get preferred player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service
        if (!serviceBound && !audioBindPending) {
            audioBindPending = true;

            // The START action with player type 2 is also what the service would receive through
            // startAndBindService; BIND_AUTO_CREATE creates the service if it is not running.
            Intent binding = new Intent("teldedor.radioafrique.audio.action.START", null, getApplicationContext(), AudioService.class);
            binding.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
            bindService(binding, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
            Intent binding = new Intent("teldedor.radioafrique.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(binding);

            bindService(binding, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast25174_cache.dat");
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Only these five audio service actions reach AudioServiceReceiver; any other action
            // the service broadcasts is not delivered here.
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and errors from the file downloader feed
            // the status text and the progress bar.
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Cache service events that change the shown file's status text and the
            // download/cancel/delete menu items.
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // If the audio service is not bound yet, this does nothing; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }

    /**
     * Cache state is saved while audioCacheService is still set; the unbinding below nulls it.
     */
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Unregistering and nulling each receiver lets onStart register new instances.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Reset
        statusTextView = null;
        seekBar = null;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Captures the items whose visibility is toggled later, then hands the inflated menu to the
     * base class.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Initialize menu item references
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share action is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Always show
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set icon
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share option
            menu.removeItem(R.id.share);
        }

        // Three-argument overload of the base class that receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets each item's visibility from the current service and cache state each time the menu is
     * shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Should the "Go To Current Track" menu item be shown?
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Visible only while the service plays this playlist on another index. Example:
                // service on index 3 while index 1 is shown → visible; on index 1 → hidden;
                // current index -1 → hidden.
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFilePath = getCurrentFile();

            AudioItem currentFile = (playlist != null ? playlist.getItem(trackIndex) : null);
            boolean isAudio = (currentFile != null && currentFile.isRemote());
            boolean cached = audioCacheService.isFileCached(currentFilePath);
            // Download items apply only to a remote item that is not cached yet. Example: a
            // remote, uncached episode whose status is NONE shows Download; once its status is
            // QUEUED or DOWNLOADING it shows Cancel Download instead.
            boolean showDownloadItems = (isAudio && !cached);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadItems && isDownloadable(currentFilePath));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(currentFilePath));
            }

            if (deleteItem != null) {
                // Delete shows only when no download items apply and the file is in the cache; a
                // cached file already makes showDownloadItems false, so this reduces to "is
                // cached".
                deleteItem.setVisible((!showDownloadItems && audioCacheService.isFileCached(getCurrentFile())));
            }
        } else {
            // With downloads off, no cache service or no playlist, all three download-related
            // items are hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items; any id not matched goes to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                // Start preferences
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Share
                String strTitle;
                String strText = "";
                // Falls back to the window title when there is no playlist.
                strTitle = getTitle().toString();

                // Get current item
                if (playlist != null) {
                    AudioItem currentTrackItem = playlist.getItem(trackIndex);
                    if (currentTrackItem != null) {
                        // Builds "title (album, artist, date) uri" from whichever parts are
                        // present. Example: title "Ep 5", album "Show", no artist, a parseable
                        // date → "Ep 5 (Show, <short date>) <uri>". A date DateParser cannot parse
                        // adds nothing and no separator.
                        strText = currentTrackItem.title;

                        String currentTrackAlbum = currentTrackItem.album;
                        String currentTrackArtist = currentTrackItem.artist;
                        String currentTrackReleaseDate = currentTrackItem.date;
                        boolean hasAlbum = (currentTrackAlbum != null && currentTrackAlbum.length() > 0);
                        boolean hasArtist = (currentTrackArtist != null && currentTrackArtist.length() > 0);
                        boolean hasReleaseDate = (currentTrackReleaseDate != null && currentTrackReleaseDate.length() > 0);
                        if (hasAlbum || hasArtist || hasReleaseDate) {
                            strText += " (";

                            if (hasAlbum) {
                                strText += currentTrackAlbum;

                                if (hasArtist) {
                                    strText += ", " + currentTrackArtist;
                                }

                                if (hasReleaseDate) {
                                    Date currentTrackDt = DateParser.parse(currentTrackReleaseDate);
                                    if (currentTrackDt != null) {
                                        // The release date is formatted as an abbreviated date,
                                        // with no time shown.
                                        strText += ", " + DateUtils.formatDateTime(this, currentTrackDt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                strText += currentTrackArtist;

                                if (hasReleaseDate) {
                                    Date currentTrackDt = DateParser.parse(currentTrackReleaseDate);
                                    if (currentTrackDt != null) {
                                        strText += ", " + DateUtils.formatDateTime(this, currentTrackDt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date currentTrackDt = DateParser.parse(currentTrackReleaseDate);
                                if (currentTrackDt != null) {
                                    strText += DateUtils.formatDateTime(this, currentTrackDt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            strText += ")";
                        }

                        strText += " " + currentTrackItem.uri;
                    }
                    // When a playlist exists, the composed text replaces the window title as the
                    // shared subject.
                    strTitle = strText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject is wrapped in the listening_to string before it goes to the chooser
                // as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, strTitle));
                startActivity(intent);
                return true;

            case R.id.goto_current_track:
                // Go to current track
                int currentTrackIndex = -1;

                // Get current playlist
                if (playlist != null) {
                    // Get current track index
                    currentTrackIndex = playlist.getCurrentIndex();

                    // Is there a valid current track index?
                    if (currentTrackIndex != -1) {
                        // Yes - show this track
                        showTrack(currentTrackIndex);
                    } else {
                        // No current track index, tell user
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No playlist, tell user
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.stop:
                // Stop
                if (isPlaylistActive()) {
                    // STOP goes to the service only while it holds this playlist, so playback
                    // started from another list is left alone.
                    startService(new Intent("teldedor.radioafrique.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.rewind:
                // Rewind
                if (isPlaylistActive()) {
                    // isPlaylistActive has already checked audioService for null. Seeking restarts
                    // whatever track the service is on in this playlist.
                    audioService.seekTo(0);

                    // Clear progress
                    if (audioCacheService != null && playlist != null) {
                        // The saved progress cleared is that of the playlist's current item, the
                        // one the player is on, which can differ from the shown track.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // The seek bar is reset only when the player is on the shown track, since
                    // otherwise it shows a different track's position.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.download:
                // Download the file
                if (audioCacheService != null) {
                    // The false argument is passed to downloadFile, matching the AUTOPLAY false
                    // extra in the intent path below.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    // Not bound: the request goes as an intent, which also starts the service if
                    // it is not running.
                    intent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; without it, the tap does nothing.
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;

            case R.id.delete:
                // Delete locally cached file
                if (audioCacheService != null) {
                    // Unbound fallback sends a DELETE intent for the same file.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilt each time the play button, pause button or button container is long-pressed. Without
     * a cache service or a playlist, the menu shows only its header.
     */
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) return;

        // Set header text
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            // Build menu
            AudioItem currentFile = playlist.getItem(trackIndex);
            // First branch: a remote track not yet cached, which can be downloaded or streamed.
            // Else branch: a cached, local, stream or asset track, which can only be played.
            if (currentFile != null && currentFile.isRemote() && !audioCacheService.isFileCached(getCurrentFile())) {
                // Not cached yet, Download and Download and Play is available

                // Download
                if (downloadsEnabled) {
                    // Download entries appear only while the file is not queued, downloading,
                    // downloaded or playing in the cache.
                    if (isDownloadable(getCurrentFile())) {
                        // Download and Play
                        addMenuItemIfMissing(contextMenu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

                        // Download only
                        addMenuItemIfMissing(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                // Cancel Download
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream, unless already streaming, downloading, downloaded, playing or paused
                CacheState streamStatus = getCacheStatus(getCurrentFile());
                // Example: status NONE or ERROR offers Stream; STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED hide it.
                if (streamStatus != CacheState.STREAMING && streamStatus != CacheState.DOWNLOADING
                        && streamStatus != CacheState.DOWNLOADED && streamStatus != CacheState.PLAYING
                        && streamStatus != CacheState.PAUSED) {
                    addMenuItemIfMissing(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Cached already, Play is available
                if (audioService == null) {
                    addMenuItemIfMissing(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                } else {
                    // Is currently playing?
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // Nope
                        addMenuItemIfMissing(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.isFileCached(getCurrentFile())) {
                addMenuItemIfMissing(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that end in break (Download And Play with an item, Stream, Play) fall through to the
     * "Play" analytics event below; the rest return directly.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                // Download And Play
                if (playlist != null) {
                    AudioItem currentFile = playlist.getItem(trackIndex);
                    if (currentFile != null) {
                        // A fresh request number for each pending intent keeps one Download And
                        // Play request from replacing another's intent.
                        int requestNumber = IdGenerator.next();
                        PendingIntent playIntent = Podcast25174.buildPlayPendingIntent(this, playlist, trackIndex, currentFile.title, requestNumber);

                        if (audioCacheService != null) {
                            // Passes the play intent for the cache service to fire once the
                            // download is complete; the unbound path sends the same intent in the
                            // AUTOPLAY_INTENT extra.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, playIntent);
                        } else {
                            // Ask the cache service to download and autoplay
                            Intent legacyAudioCacheIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                            legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                            legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", playIntent);
                            startService(legacyAudioCacheIntent);
                        }
                        break;
                    }
                }

                // Reached only when the playlist or the item is missing, so nothing is logged.
                return true;

            case MENU_DOWNLOAD:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent legacyAudioCacheIntent = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                    startService(legacyAudioCacheIntent);
                }

                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case MENU_STREAM:
                // Stream
                startPlayback(PlayerType.STREAM);
                // Streams from the item's remote address regardless of the saved play mode.
                break;

            case MENU_PLAY:
                // Play
                startPlayback(playerType);
                break;

            case MENU_PAUSE:
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;

            case MENU_STOP:
                // Stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("teldedor.radioafrique.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case MENU_REWIND:
                // Rewind
                if (isPlaylistActive()) {
                    // Same rewind as the options menu item: seek to 0, clear the current item's
                    // saved progress, reset the shown bar if this track is playing.
                    audioService.seekTo(0);

                    // Clear progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case MENU_DELETE:
                // Delete locally cached file
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent legacyAudioCacheIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    legacyAudioCacheIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    startService(legacyAudioCacheIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast25174");

        return true;
    }

    /**
     * Once the delayed ad load is due, loads the ad into the episode's in-content ad container.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load in-content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A bgColor of -1 means no swatch colour, and the backgrounds are left as they are.
     * primaryColor is passed on as is, so -1 there makes applyAccentColor fall back to the theme.
     */
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout musicControlsHolder = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsHolder != null) {
                musicControlsHolder.setBackgroundColor(swatchColor);
            }
            LinearLayout artworkHolder = (LinearLayout)findViewById(R.id.episode_header);
            if (artworkHolder != null) {
                artworkHolder.setBackgroundColor(swatchColor);
            }
        }
        applyAccentColor(primaryColor);
    }


    /**
     * localBroadcastManager must be set here because onStart registers the receivers with it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title (in toolbar)
        setToolbarTitle(R.string.Podcast25174_activity_title);

        // Show stream controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with the episode controls layout; with the inflated id set to
        // NO_ID, the inflated root keeps the id from its own layout rather than taking the stub's.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubInflated = controlsStub.inflate();
            if (stubInflated == null) {
                // Inflate failed, hide stub
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set Play onClick listener
        if (playButton == null) {
            // Both buttons and their container open the same context menu on long press; the
            // container's click action is set later by updatePlayPauseButtons.
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Set Pause onClick listener
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register context menu for button container
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Computed once per instance; -1 marks "not looked up yet".
        if (podcastId == -1) {
            podcastId = AppInfo.getActivityId(this, "teldedor.radioafrique.Podcast25174");
        }

        // Restore instance state
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing. The value stored in trackIndex then makes
            // onStart show this index ahead of the intent's extra.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Load current playlist if there is one
        if (playlist != null && trackIndex == -1) {
            // Get incoming intent
            Intent intent = getIntent();
            if (intent != null) {
                // Show this track
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is reloaded from the manager before the intent's track is shown.
                playlist = Podcast25174_PlaylistManager.getPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // Load page content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front, even before
        // playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyAccentColor take the toolbar theme's text colour.
        applyAccentColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called to save the state of the activity
     */
    public void onSaveInstanceState(Bundle outState) {
        // Only the track index is saved; the playlist is taken again from the playlist manager or
        // the service.
        super.onSaveInstanceState(outState);

        // Save track index
        outState.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reuses this instance for a new episode: the intent is replaced so later getIntent calls see
     * it, and the playlist is refreshed only when the manager has one.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Show relevant track
            setIntent(intent);

            Playlist playlist = Podcast25174_PlaylistManager.getPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            // An intent without TRACK_INDEX keeps the shown track.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * The activity is finished before the default back handling runs.
     */
    public void onBackPressed() {
        // Finish the activity when the user presses the Back hardware button

        // Finish this activity
        finish();

        super.onBackPressed();
    }

    /**
     * True while the status is anything but QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for
     * example NONE, ERROR or CANCELLED allow a new download. Always false when unbound.
     */
    private boolean isDownloadable(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(currentFile);
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING);
    }

    /**
     * Drives the Cancel Download entries: true for a queued or running download, false when
     * unbound.
     */
    private boolean isQueuedOrDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(currentFile);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    /**
     * Narrower check used by updateCacheMenuItems: true only for DOWNLOADING, so a queued file
     * gives false here.
     */
    private boolean isDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(currentFile);
        return (status == CacheState.DOWNLOADING);
    }

    /**
     * An index the playlist rejects gives no item, and the call then changes nothing, trackIndex
     * included.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            // Get track
            AudioItem currentTrackItem = playlist.getItem(index);

            if (currentTrackItem != null) {
                // trackIndex is set first, so getCurrentFile and the playback checks called below
                // already refer to the new track.
                trackIndex = index;

                String currentTrackTitle = currentTrackItem.title;
                String currentTrackDescription = currentTrackItem.description;
                String currentTrackArtist = "";
                String currentTrackReleaseDateStr = currentTrackItem.date;

                // Parse release date if present
                String currentTrackReleaseDateFormattedStr = "";
                if (currentTrackReleaseDateStr != null && currentTrackReleaseDateStr.length() > 0) {
                    Date currentTrackReleaseDate = DateParser.parse(currentTrackReleaseDateStr);
                    Date now = new Date();

                    if (currentTrackReleaseDate != null) {
                        // Convert into relative date
                        currentTrackReleaseDateFormattedStr = DateUtils.getRelativeTimeSpanString(currentTrackReleaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // Use string as is
                        currentTrackReleaseDateFormattedStr = currentTrackReleaseDateStr;
                    }
                }

                // Update the title
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(currentTrackTitle);
                }

                // Update the album track text
                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based. Example: index 0 in a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    String trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackView != null) {
                        trackView.setText(trackPosition);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // Update the album date text
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (currentTrackReleaseDateFormattedStr != null && currentTrackReleaseDateFormattedStr.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(currentTrackReleaseDateFormattedStr);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                // Update the description view
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // empty.
                    descriptionView.setText((currentTrackDescription == null ? getString(R.string.no_description) : currentTrackDescription));
                }

                // Show artist
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistDividerView = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if (currentTrackArtist != null && currentTrackArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistDividerView != null) artistDividerView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(currentTrackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No artist
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistDividerView != null) artistDividerView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                // Update cache status
                updateCacheStatus(currentTrackItem.uri);

                // A running download keeps its progress bar, so the next PROGRESS broadcast
                // continues on it; any other state hides the bar left over from the previous
                // track.
                if (getCacheStatus(currentTrackItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the stored position from the cache, if any, before the live player state
                // is applied by syncPlaybackState.
                restoreSavedPosition(currentTrackItem.uri);

                // Update duration display
                if (currentTrackItem.duration > 0) {
                    // With a zero or negative duration, the total time label and seek range keep
                    // their previous values.
                    setTotalTime(TimeFormatter.formatSeconds(currentTrackItem.duration));

                    // Set max seek range
                    if (getSeekBar() != null) {
                        // The maximum is the duration times 1000. Example: a duration of 125 gives
                        // a maximum of 125000.
                        seekBar.setMax(currentTrackItem.duration * 1000);
                    }
                }

                // Update Go To Current Track menu item
                updateGotoCurrentTrackItem();

                // Update menu items UI
                updateCacheMenuItems();

                // Update state
                syncPlaybackState();

                // Send analytics
                getActivityTitleForAnalytics();
                // The event category names the podcast from podcastId, and the label is the track
                // title.
                Analytics.logEvent("Podcast (" + AppInfo.getActivityName(Podcast25174_Episode.this, podcastId) + ")", "Show Track", currentTrackTitle);
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this screen's, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Also requires the service's index to match the shown track; the service may still be paused
     * or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    /**
     * Compares with the playlist's own current index, not with the service's, so it needs no
     * binding.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * NONE when the cache service is unbound.
     */
    private CacheState getCacheStatus(String currentFile) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(currentFile);
        }
        return CacheState.NONE;
    }

    /**
     * Null or empty URIs never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String fromUri) {
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()));
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem currentTrackItem = playlist.getItem(trackIndex);
            if (currentTrackItem != null) {
                currentFile = currentTrackItem.uri;
            }
        }
        return currentFile;
    }

    /**
     * Leaves the status text unchanged when the cache service is unbound.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fromUri);
            updateStatusText(status);
        }
    }

    /**
     * With -1, the toolbar theme's text colour is used; if the theme attribute does not resolve,
     * accentColor keeps its previous value. The icons are tinted with SRC_IN, so only their shape
     * keeps the colour.
     */
    private void applyAccentColor(int textColor) {
        if (textColor == -1) {
            int primaryThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (primaryThemeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryThemeRes));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(accentColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(accentColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * A started service outlives the bind. If it is already bound, no new onServiceConnected will
     * come, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            audioBindPending = true;
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The parameter shadows the field, so the Stream context item can force streaming without
     * changing the saved mode. Nothing happens unless trackIndex is valid for the playlist.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to a bound service before the PLAY intent arrives, so
                // TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Streams and bundled assets play straight away with no cache involved. Local
                // items need no action here, and remote items depend on the cache.
                if (item.isStream() || item.isAsset()) {
                    // Play directly
                    Intent playIntent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                    // The seek bar's position is both the start point and the stored progress.
                    // Example: a bar at 30000 sends SEEK_TO 30000 and saves 30000 for the URI.
                    final int seekTo = getSeekPosition();
                    playIntent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    // The status is set ahead of the service's STATE_CHANGED broadcast so the
                    // label updates at once.
                    updateStatusText(CacheState.PLAYING);
                    startAndBindService(playIntent);
                } else if (item.isLocal()) {
                    // Play local
                    // Nothing to do
                } else if (item.isRemote()) {
                    // Check audio cache service
                    if (audioCacheService != null) {
                        // Check if file is cached
                        if (audioCacheService.isFileCached(item.uri)) {
                            // Is cached
                            Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekPosition();
                            intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // The label depends on how the service is playing this file now:
                            // STREAMING while it is streaming this file, otherwise PLAYING.
                            boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem()
                                    .uri) && audioService.isStreaming());
                            updateStatusText(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBindService(intent);
                        } else {
                            // Not cached
                            if (playerType == PlayerType.STREAM) {
                                // Play stream immediately from original URI
                                Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                                final int seekTo = getSeekPosition();
                                intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                boolean isPlaying = (audioService != null && isCurrentFile(audioService.getCurrentItem()
                                        .uri) && audioService.isPlayingLocalFile());
                                // Mirror of the cached case: PLAYING when the service is already
                                // playing this file from a local copy, otherwise STREAMING.
                                updateStatusText(isPlaying ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBindService(intent);
                            } else if (isDownloadable(item.uri)) {
                                // Download then play local
                                String currentFile = item.uri;
                                if (currentFile != null && currentFile.length() > 0) {
                                    if (CachePolicy.isStorageAvailable()) {
                                        // The start position is stored before the download so
                                        // playback can resume there; the true flag passed to
                                        // downloadFile mirrors the AUTOPLAY extra.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.downloadFile(currentFile, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // No cache service
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Makes the current-time label blink to mark a paused track.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the label visible, since the blink may have stopped in its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00; the label is reset even when the seek bar view is
     * missing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The cache state wins over the playback state unless it is NONE. Example: a DOWNLOADED file
     * being played shows DOWNLOADED; an uncached one shows the default, PLAYING.
     */
    private CacheState resolveCacheState(String currentFile, CacheState defaultCacheState) {
        CacheState cacheState = (audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheState.NONE);
        if (cacheState == CacheState.NONE) {
            cacheState = defaultCacheState;
        }
        return cacheState;
    }

    /**
     * Reads the state straight from the bound service, with the same handling per state as the
     * STATE_CHANGED broadcast. It does nothing while the service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();
                updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startTimeBlink();
                updateStatusText(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopTimeBlink();
                updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopTimeBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // "Buffering" shows only for a remote file without a cached copy;
                            // cached and local files prepare without that message.
                            if (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the cached status already agrees
     * when the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
            if (isPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                startService(new Intent("teldedor.radioafrique.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Reacts to the audio service's state, position, track and error broadcasts, applying them
     * only when they concern this screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                int playerType = intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("teldedor.radioafrique.extra.CURRENT_ITEM");
                // Only broadcasts for player type 2 whose current item equals the playlist's
                // current item, while that item is the shown track, update the controls; all other
                // state broadcasts take the reset branch below.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // valueOf throws if the broadcast carries no state name or one that
                    // PlaybackState does not define.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopTimeBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isFileCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Preparing returns early, so only a Playing state reaches the Go To
                        // Current Track update below.
                        return;
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    // A state change for another track or player resets this screen's time,
                    // buttons and blink, so no stale position is shown.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    // The broadcast position moves the bar and is also stored as the file's
                    // progress, so it can be restored after a restart.
                    int seekPosition = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("teldedor.radioafrique.extra.TRACK_INDEX", -1);
                // A track change to the index already displayed, or in another playlist, is
                // ignored.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    // showTrack also resets the displayed details and status for the new index.
                    showTrack(newTrackIndex);
                }
            } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shown only while bound; the error is not matched against the shown track.
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and tapping the container does what the visible
     * button does.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String currentTimeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeStr);
        }
    }

    private void setTotalTime(String totalTimeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeStr);
        }
    }

    private void setStatusMessage(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Falls back to 0 when no seek bar is found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Reports a download's byte counts and its end states for the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("teldedor.radioafrique.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("teldedor.radioafrique.extra.TOTAL_BYTES", 0L);

                        if (totalBytes > 0L) {
                            // With a known total, both counts are shown; with a total of 0
                            // (unknown), only the bytes so far are shown and the bar is left
                            // alone.
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Byte counts are long, while ProgressBar takes int, so both counts go
                            // through the same conversion. The bar hides once progress reaches
                            // max, for example when the last PROGRESS has equal counts.
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update menu
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A message from the broadcast is shown inside the error_message text;
                            // without one, the generic ERROR label is used.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Finds the progress bar on first use and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied; zero leaves the bar as it was.
     */
    private void restoreSavedPosition(String ownerUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(ownerUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
        }
    }

    /**
     * STOPPED and READY blank the label; every other state shows its own label from CacheState.
     */
    private void updateStatusText(CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Keeps the shown file's status text and menu items in step with the cache service. Every
     * branch except LOADED ignores files other than the current one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("teldedor.radioafrique.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null) {
                    // Either the shared cache file or this podcast's own file counts as this
                    // screen's cache.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast25174_cache.dat")) {
                        // Cached media file state loaded, show cached status
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Download (queue) started, update cache menu
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals(action) || "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Download complete, hide download progress bar
                        hideDownloadProgress();

                        // Update menu
                        updateCacheMenuItems();

                        // Show downloaded status
                        updateStatusText(CacheState.DOWNLOADED);

                        // Update cache service status
                        if (audioCacheService != null && playlist != null) {
                            // When the service is playing or paused on this track, its live
                            // position is saved together with DOWNLOADED so the stored progress
                            // follows the player. Otherwise -1 leaves the saved position, and only
                            // the status is set.
                            int seekPosition = -1;
                            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                seekPosition = audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setProgressStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // File deleted, display status notification
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Set status back to normal after a few seconds
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The references are read again when the runnable runs, since
                                    // the services may have been unbound in the meantime.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }

                                    // Update UI
                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }

                        // A toast confirms the deletion alongside the temporary status text.
                        Toast.makeText(Podcast25174_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.CANCELLED".equals(action)) {
                // The URI is read from the FILENAME extra and compared with the shown file.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);

                        // Update UI
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.ERROR".equals(action)) {
                // The URI is read from the FILE extra here, unlike the FROM_URI extra of the other
                // cache broadcasts.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        // Update UI
                        updateCacheMenuItems();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("teldedor.radioafrique.extra.STATUS");
                        if (statusStr != null) {
                            // valueOf throws for a status name CacheState does not define.
                            CacheState status = CacheState.valueOf(statusStr);
                            updateStatusText(status);

                            // Update UI
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * The menu is rebuilt only when some item's visibility actually changed, and only once per
     * call, however many items changed. Before the menu exists all three items are null, so
     * nothing is rebuilt.
     */
    private void updateCacheMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null) {
            String currentFilePath = getCurrentFile();

            AudioItem currentFile = (playlist != null ? playlist.getItem(trackIndex) : null);
            boolean isAudio = (currentFile != null && currentFile.isRemote());
            boolean cached = audioCacheService.isFileCached(currentFilePath);
            boolean showDownloadItems = (isAudio && !cached);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showDownloadItem = (showDownloadItems && isDownloadable(currentFilePath));
                if (isVisible != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, which also counts QUEUED, this shows Cancel
                // Download only while the file is actually downloading.
                boolean showCancelDownloadItem = (showDownloadItems && isDownloading(currentFilePath));
                if (isVisible != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showDeleteItem = (!showDownloadItems && audioCacheService.isFileCached(getCurrentFile()));
                if (isVisible != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the item when the service plays this playlist and the playlist's current index differs
     * from the shown track; the menu is rebuilt only on a change.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean showGotoCurrentTrack = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (isVisible != showGotoCurrentTrack) {
                gotoCurrentTrackItem.setVisible(showGotoCurrentTrack);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The view is always looked up again, which also refreshes the seekBar field for
     * progressUpdater and getSeekBar. Without a bound service, nothing is changed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Check if this track is playing
            boolean serviceActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean playingThisTrack = (serviceActive && audioService.currentIndex == trackIndex);

            // The live duration and position are used only when the player is prepared and on this
            // track. Example: prepared on index 2 while index 2 is shown → live values; shown
            // index 1 → the position stored in the cache.
            if (audioService.isPrepared() && playingThisTrack) {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // Reset time
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second polling loop, which continues only while playback
                    // lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = (playlist != null ? playlist.getItem(trackIndex) : null);
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        // With no stored progress, the label shows 0:00; without a cache service
                        // or an item, only the bar is reset.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call. User drags only take effect while the service
            // is bound: the player seeks only if it is on this track, and the label and the stored
            // progress are updated in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playingThisTrack = (
                                    playlist != null &&
                                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            audioService.currentIndex == trackIndex
                            );

                            if (playingThisTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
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

            // Update buttons
            boolean isPlaying = (audioService.isPlaying() && playingThisTrack);
            // The pause button shows only while the service is playing this very track.
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Adds the item only when no item with that id exists yet, so the same id never appears twice
     * in one menu.
     */
    private static void addMenuItemIfMissing(ContextMenu contextMenu, int itemId, int resId) {
        MenuItem menuItem = contextMenu.findItem(itemId);
        if (menuItem == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }
}
