/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind or share it. onStart binds to AudioService for playback and
 * AudioCacheService for cached files, saved positions and download state, and registers three
 * local broadcast receivers; onStop unbinds and unregisters them all, so either service reference
 * may be null at any moment and every use checks it. showTrack fills the header and controls for
 * trackIndex. The connection callbacks, the receivers and the progressUpdater runnable then keep
 * the seek bar, status text, play/pause buttons and menu items in step with both services.
 * Playback commands go to AudioService as intents, while cache commands call AudioCacheService
 * directly when it is bound and otherwise start it with an equivalent intent.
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

import java.util.Date;

/**
 * Audio episode
 */
public class Podcast9946_Episode extends AndromoActivity {

    /**
     * Context menu item ids. They only need to differ from each other, since the order of the
     * values is never used; addMenuItem looks them up to avoid adding the same entry twice, and
     * onContextItemSelected switches on them.
     */
    private static final int CONTEXT_ITEM_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_STREAM = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_DELETE = 19;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_REWIND = 18;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentNavigator styleHelper = new AndromoActivity.ParentNavigator();
    /**
     * Static and never reassigned here, so it gates the download entries of both the context menu
     * and the options menu for every instance at once.
     */
    private static boolean downloadEnabled = true;
    /**
     * Created when the activity is constructed, so it posts to the thread that built it; the
     * DELETED branch of the cache receiver uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means "not looked up yet"; onCreate resolves it through AppInfo, and showTrack uses it to
     * name the podcast in its analytics event.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, -1 until showTrack accepts an index that has
     * an item. It is saved under "Track" and compared with the service's current index to decide
     * whether live playback belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context menu's Play entry; onStart overwrites it from
     * PodcastPreferences each time the activity becomes visible, so this initial STREAM only
     * applies before that.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set from the primary swatch colour and used as the background of the controls bar and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the status texts; applyThemeColor replaces this
     * initial value once a theme or swatch colour is known.
     */
    private int statusColor = 0xDFFFFFFF;
    /**
     * Set just before bindService and cleared in onStop, so a second onStart while a bind is still
     * in flight does not bind again.
     */
    private boolean cacheBindPending;
    private boolean audioBindPending;
    // Blinking current time
    private boolean blinkVisible;
    /**
     * Called repeatedly by BlinkTimer while the track is paused. Each call applies the current
     * flag and then flips it, so the time text alternates: blinkVisible starts false, so the first
     * tick hides it, the next shows it, and so on. Nothing happens until the time view has been
     * looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Service and receiver references
    private boolean audioServiceBound;
    /**
     * Set as soon as the cache connection callback arrives, even when the binder yields no service
     * reference, unlike audioServiceBound which is only set after a non-null reference.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts are only handled while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // Playlist
    private Playlist playlist;
    // UI references
    private SeekBar seekBar;
    /**
     * Views found lazily by the setter helpers on first use. onStop clears statusText and seekBar,
     * so they are looked up again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    // Listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // Download progress
    private ProgressBar downloadProgress;
    // Options menu items
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; when that yields null, the
            // callback returns early and audioServiceBound stays false, so nothing treats the
            // service as usable.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                // Short-circuit if we don't seem to have a reference to the audio service
                return;
            }
            audioServiceBound = true;

            // Runs before the playlist reconciliation so the seek bar and buttons show the
            // service's current position even if nothing below changes.
            updateSeekBar();

            // With a playlist of its own, the activity either adopts the service's matching
            // playlist or hands its own to the service; without one, it may adopt the service's
            // playlist instead.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // For the same playlist the service's instance replaces ours, so current index
                    // and playback state reflect what is really playing.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Show the playlist that is really playing
                        playlist = activePlaylist;
                    } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Another playlist is loaded but idle, so replace it with ours
                        audioService.setPlaylist(playlist);
                        // A different playlist is only replaced while it is idle; one that is
                        // Preparing, Playing or Paused keeps running untouched. Each time this
                        // activity hands a playlist over it sets player type 2, the value the
                        // STATE_CHANGED receiver and the branch below require.
                        audioService.playerType = 2;
                    }
                } else {
                    // The service holds no playlist or an empty one, so ours is loaded
                    // unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The service is now reachable, so onPrepareOptionsMenu must run again to work out
                // whether "go to current track" should show.
                supportInvalidateOptionsMenu();
                // Reconnecting to a service that is paused on the shown track restarts the
                // blinking time. For example, pausing episode 3, leaving and coming back gives
                // current index 3 equal to trackIndex and state Paused, so the time blinks again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Determine if we need to show some track...
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String streamClassName = Podcast9946_Episode.this.getClass().getName();
                    if (streamClassName.equals(servicePlaylist.activityClassName)
                            || streamClassName.contains(servicePlaylist.activityKey)) {
                        // Some track *from this* playlist seems to be started
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes isPlayingCurrent, isPlaylistPlaying and the other
            // checks treat the service as absent until the next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches to the shared cache file, then the shown track's status,
            // saved position and menu items are refreshed from it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService == null)
                return;

            // Switches the service to "audio_cache.dat" and then merges "Podcast9946_cache.dat";
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast9946_cache.dat");
            // Update the shown track with the cache state
            if (playlist != null) {
                // The saved position is restored only when the service is absent, holds another
                // playlist or is on another index, because for the live track updateSeekBar
                // already shows the real position.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatus(item.uri);
                    if (audioService == null
                            || (!playlist.isSamePlaylist(audioService.getPlaylist())
                            || audioService.currentIndex != trackIndex)) {
                        restoreProgress(item.uri);
                    }
                }
                // Download, cancel and delete visibility all depend on cache state, which was
                // unknown before this bind.
                updateMenuItems();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" style name to the shared helper to decide
        // whether up-navigation to a parent is offered.
        return Podcast9946_Episode.styleHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(teldedor.radioafrique.R.string.Podcast9946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(teldedor.radioafrique.R.array.activity_000_classes);
    }

    /**
     * Built on long-press of the play button, pause button or button area. Entries are only added
     * while the cache service is bound and a playlist exists; otherwise the menu has just its
     * header. A remote track not yet cached gets download and stream options, any other track gets
     * play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(teldedor.radioafrique.R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote, uncached track is the only case where downloading or streaming make sense.
            if (item != null && item.isRemote()
                    && !audioCacheService.isFileCached(getCurrentFile())) {
                // streaming track

                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    // can be downloaded
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_PLAY,
                            teldedor.radioafrique.R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD,
                            teldedor.radioafrique.R.string.audio_context_menu_download);
                }
                // isDownloadable is false while QUEUED or DOWNLOADING, so Download and Cancel
                // download never appear together.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    // has been queued or is downloading
                    addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD,
                            teldedor.radioafrique.R.string.audio_context_menu_cancel_download);
                }

                // can be streamed unless already streaming, downloading, downloaded, playing or paused
                String fromUri = getCurrentFile();
                CacheItem.CacheState status;
                // Streaming is offered in any other status, including NONE and QUEUED, so a queued
                // track can show both Stream and Cancel download.
                if (audioCacheService != null
                        && (status = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, CONTEXT_ITEM_STREAM,
                            teldedor.radioafrique.R.string.audio_context_menu_stream);
                }

                // isPlayingCurrent is only true with a non-null audioService, so the isPlaying
                // call after it cannot be reached without a service.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    // is current file playing, in which case we can pause
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE,
                            teldedor.radioafrique.R.string.audio_context_menu_pause);
                }

                // Stop covers both playing and paused, while Pause above needs actual playback.
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    // is current file playing (or paused), in which case we can stop
                    addMenuItem(menu, CONTEXT_ITEM_STOP,
                            teldedor.radioafrique.R.string.audio_context_menu_stop);
                }
            } else {
                // streaming not an option

                if (audioService == null) {
                    // no audio service - just show play menu item if we aren't already playing the
                    // item
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // currently not playing the selected file, so we can play
                        addMenuItem(menu, CONTEXT_ITEM_PLAY,
                                teldedor.radioafrique.R.string.audio_context_menu_play);
                    }
                } else {
                    // we have audio service

                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        // currently not playing the selected file, so we can play
                        addMenuItem(menu, CONTEXT_ITEM_PLAY,
                                teldedor.radioafrique.R.string.audio_context_menu_play);
                    }
                    // Play and Pause here are complementary: exactly one is added, depending on
                    // whether the shown track is the one playing. In the branch without a service,
                    // isPlayingCurrent is false, so the second operand is never evaluated and Play
                    // is always added.
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        // is current file playing, in which case we can pause
                        addMenuItem(menu, CONTEXT_ITEM_PAUSE,
                                teldedor.radioafrique.R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        // is current file playing (or paused), in which case we can stop
                        addMenuItem(menu, CONTEXT_ITEM_STOP,
                                teldedor.radioafrique.R.string.audio_context_menu_stop);
                    }
                }
            }

            // The seek bar can show a saved position while nothing plays, so Rewind may appear
            // even though the handler only seeks when the service holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                // has progress, in which case we can rewind (restart at 0)
                addMenuItem(menu, CONTEXT_ITEM_REWIND,
                        teldedor.radioafrique.R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, whichever branch built the rest of the menu.
            if (audioCacheService.isFileCached(getCurrentFile())) {
                // is cached, so can delete
                addMenuItem(menu, CONTEXT_ITEM_DELETE,
                        teldedor.radioafrique.R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already in the menu, so the same entry is never listed twice within one
     * build.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * Cases that return directly skip the analytics event; only Stream, Play, and
     * Download-and-play with an existing item break out of the switch to log "Play".
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayerType playerType;
        switch (item.getItemId()) {
            case CONTEXT_ITEM_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code makes each play PendingIntent distinct, so an
                        // earlier one for another track is not replaced by this one.
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast9946.createPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        // Bound: the service is called directly. Unbound: a DOWNLOAD intent
                        // carrying the URI, the autoplay flag and the play PendingIntent starts it
                        // instead.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true,
                                    playIntent);
                        } else {
                            Intent download = new Intent(
                                    "teldedor.radioafrique.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                            download.putExtra("teldedor.radioafrique.extra.AUTOPLAY", true);
                            download.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", playIntent);
                            startService(download);
                        }
                    } else {
                        // No item or no playlist: consumed without logging or downloading.
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case CONTEXT_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    // The fallback intent below carries AUTOPLAY false, in contrast to the
                    // download-and-play case.
                    audioCacheService.downloadFile(getCurrentFile(), false);
                    return true;
                } else {
                    // No audio cache running, so start it with the download request.
                    Intent download = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    download.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case CONTEXT_ITEM_CANCEL_DOWNLOAD:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_ITEM_STREAM:
                playerType = PlayerType.STREAM;
                // Stream forces STREAM mode regardless of preferences, whereas Play below uses the
                // mode read in onStart.
                playWithMode(playerType);
                break;
            case CONTEXT_ITEM_PLAY:
                playerType = playerMode;
                playWithMode(playerType);
                break;
            case CONTEXT_ITEM_DELETE:
                if (audioCacheService != null) {
                    // Like download, delete goes through a DELETE intent that starts the cache
                    // service when it is not bound.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case CONTEXT_ITEM_PAUSE:
                // pausePlayback repeats this check; pausing only applies when the shown track is
                // the one in the service.
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_ITEM_STOP:
                // Stops the service whenever it holds this playlist, even if it is on a different
                // track than the one shown.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("teldedor.radioafrique.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case CONTEXT_ITEM_REWIND:
                // Seeks the service's current item, which may not be the shown track. Its saved
                // position is reset to 0, but the seek bar is only reset when the shown track is
                // that item, so another track's displayed progress stays intact.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playing = playlist.getCurrentItem();
                        if (playing != null) {
                            audioCacheService.setProgress(playing.uri, 0);
                        }
                    }

                    // Only set seek bar if this is the current file playing
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast9946");

        return true;
    }

    /**
     * Play the current track, streaming, downloading or playing the cached file as the mode and
     * cache state allow.
     */
    private void playWithMode(PlayerType mode) {
        // Picks how to start the shown track. Local and asset files play directly. A remote
        // non-stream item plays from cache if cached; otherwise STREAM mode plays it from the
        // network and any other mode requests a download. Each playing path sends PLAY with the
        // track index and the seek bar position, so playback resumes where the bar shows.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
            // extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // Cached copy: the seek position is also stored with the cache so the
                            // saved progress matches where playback starts.
                            if (audioCacheService.isFileCached(item.uri)) {
                                // Play the cached file
                                Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // The label is STREAMING only when the service is already
                                // streaming this same file; in every other case it reads PLAYING.
                                updateStatusText(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                                return;
                            }
                            // STREAM mode with no cached copy: played from the network, labelled
                            // PLAYING only when the service is already playing a local copy of
                            // this file.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                updateStatusText(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                                return;
                            }
                            // Any other mode downloads instead: the position is saved first, then
                            // downloadFile is asked to start; a false return shows an error toast.
                            // A track that is not downloadable, for example already DOWNLOADING,
                            // just returns.
                            if (isDownloadable(item.uri)) {
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    // Without available storage no download is requested; the user
                                    // only sees a toast.
                                    if (CachePolicy.isStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.downloadFile(fromUri, true)) {
                                            Toast.makeText(this,
                                                    teldedor.radioafrique.R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this,
                                            teldedor.radioafrique.R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without the cache service neither cached state nor download can be
                            // determined, so only an error toast is shown.
                            Toast.makeText(this, teldedor.radioafrique.R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local and asset items need no cache; their position is still stored when the
                    // cache service happens to be bound.
                    Intent intent = new Intent("teldedor.radioafrique.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("teldedor.radioafrique.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("teldedor.radioafrique.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Start the audio service with the given intent and bind to it if not bound yet.
     */
    private void startAudioService(Intent intent) {
        // The service is started first so it keeps running after this activity unbinds. If not
        // bound yet it binds with the same intent and the connection callback refreshes the seek
        // bar; if already bound the seek bar is refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Get the current position of the seek bar.
     */
    private int getSeekPosition() {
        // Progress is in milliseconds, since showTrack sets the maximum to duration times 1000;
        // without a seek bar view the position is 0, so playback starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Pause the current track.
     * */
    private void pausePlayback() {
        // The cache status is written before the PAUSE intent is sent; startService only queues
        // the intent, so the PAUSED status is already stored when the service handles it.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex) {
            // First tell the cache service to pause
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            // Then ask audio service to pause
            Intent serviceIntent = new Intent("teldedor.radioafrique.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Check if this is the file selected for this activity.
     * */
    private boolean isCurrentFile(String uri) {
        // A null or empty URI never matches, so broadcasts without a file are ignored even when no
        // track is shown.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Get the current file selected for this activity.
     * */
    private String getCurrentFile() {
        // Returns "" when there is no playlist or no item at trackIndex, for example while it is
        // still -1.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Check if this is the currently playing file.
     * */
    private boolean isPlayingCurrent() {
        // True when the service holds this playlist and its current index is the shown track;
        // playback state is not checked here, so callers add isPlaying or isPaused.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Sets up views, listeners and the podcast id; binding to services and registering
        // receivers are left to onStart.
        super.onCreate(icicle);

        // Must exist before onStart, which registers receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(teldedor.radioafrique.R.string.Podcast9946_activity_title);

        // The stub is filled with the episode controls layout; View.NO_ID keeps the ids from that
        // layout rather than giving the inflated root the stub's id.
        ViewStub playerControls = (ViewStub) findViewById(teldedor.radioafrique.R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(teldedor.radioafrique.R.layout.episode_controls);
            playerControls.setInflatedId(View.NO_ID);
            View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        // Add context menu to buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(teldedor.radioafrique.R.id.play);
        // Registering for the context menu makes a long-press open the menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(teldedor.radioafrique.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(teldedor.radioafrique.R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Looked up once per instance by its class key.
        if (podcastId == -1) {
            podcastId = AppInfo.getActivityId(this, "teldedor.radioafrique.Podcast9946");
        }

        // The index was written under "Track" by onSaveInstanceState; onStart shows it once it has
        // obtained the playlist, because it prefers a non -1 trackIndex over the intent extra.
        if (icicle != null) {
            trackIndex = icicle.getInt("Track");
            // Force show
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Look up the selected track
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9946_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrackIndex);
            }
        }

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(teldedor.radioafrique.R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor use the toolbar theme's text colour until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no primary colour, in which case the backgrounds keep their layout colours. The
        // secondary colour is always applied, and a -1 there falls back to the theme again.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(teldedor.radioafrique.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            // Set episode header
            linearLayout = (LinearLayout) findViewById(teldedor.radioafrique.R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    /**
     * A themeColor of -1 resolves the toolbar theme's text colour; if the attribute does not
     * resolve, statusColor keeps its previous value. The result tints the play and pause icons
     * with SRC_IN, which recolours the icon's opaque pixels, and colours the time, status, track
     * and date texts.
     */
    private void applyThemeColor(int themeColor) {
        // Set main text color
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, teldedor.radioafrique.R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                statusColor = themeColor;
            }
        } else {
            statusColor = themeColor;
        }
        ImageView btn = (ImageView) findViewById(teldedor.radioafrique.R.id.play);
        if (btn != null) {
            btn.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(teldedor.radioafrique.R.id.pause);
        if (btn != null) {
            btn.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(teldedor.radioafrique.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(statusColor);
        }
        tv = (TextView) findViewById(teldedor.radioafrique.R.id.status_text);
        if (tv != null) {
            tv.setTextColor(statusColor);
        }
        tv = (TextView) findViewById(teldedor.radioafrique.R.id.time_total);
        if (tv != null) {
            tv.setTextColor(statusColor);
        }
        tv = (TextView) findViewById(teldedor.radioafrique.R.id.track_text);
        if (tv != null) {
            tv.setTextColor(statusColor);
        }
        tv = (TextView) findViewById(teldedor.radioafrique.R.id.date_text);
        if (tv != null) {
            tv.setTextColor(statusColor);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the activity is closed even if the
        // base class would do something else.
        finish();
        super.onBackPressed();
    }

    /**
     * Only captures the item references and sets up sharing; visibility is decided later by
     * onPrepareOptionsMenu and updateMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(teldedor.radioafrique.R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(teldedor.radioafrique.R.id.goto_current_track);
        downloadItem = menu.findItem(teldedor.radioafrique.R.id.download);
        cancelDownloadItem = menu.findItem(teldedor.radioafrique.R.id.cancel_download);
        deleteItem = menu.findItem(teldedor.radioafrique.R.id.delete);

        // With sharing on, the share item is always shown as a toolbar action with the share icon.
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(teldedor.radioafrique.R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(teldedor.radioafrique.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(teldedor.radioafrique.R.id.share);
        }

        // Hands the inflater and true to the base class's own menu setup overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" shows only when the service holds this playlist, the playlist has a
     * current index, and that index differs from the shown track: playing index 2 while showing 5
     * shows it, showing 2 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(valid && index != -1 && index != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need download enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (Podcast9946_Episode.downloadEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only if valid, streaming track and not cached.
            boolean validStreamingItem = item != null && item.isRemote()
                    && !audioCacheService.isFileCached(fromUri);
            if (downloadItem != null) {
                downloadItem.setVisible(validStreamingItem && isDownloadable(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(validStreamingItem && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                // validStreamingItem already requires an uncached file, so for a cached file it is
                // false and Delete's visibility comes down to whether the file is cached.
                deleteItem.setVisible(!validStreamingItem && audioCacheService.isFileCached(getCurrentFile()));
            }
        } else {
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

    @Override
    protected void setContentView() {
        // Called by the base class to set the episode layout.
        setContentView(teldedor.radioafrique.R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the same episode is shown after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent for the existing instance replaces getIntent's result; the playlist is
        // refreshed from the manager unless it returns null, and a missing or -1 TRACK_INDEX keeps
        // the current track.
        if (intent == null)
            return;

        setIntent(intent);
        Playlist newPlaylist = Podcast9946_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (selectedTrackIndex != -1) {
            showTrack(selectedTrackIndex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground: obtains the playlist, shows a track, reads the
        // play mode, binds both services, registers the receivers and refreshes the seek bar.
        super.onStart();

        // Can we get a current playlist?
        if (playlist == null) {
            // Kept from earlier starts; only fetched from the manager when none is held yet.
            playlist = Podcast9946_PlaylistManager.getCurrentPlaylist();
        }

        // Should we display a track?
        if (playlist != null) {
            int index = -1;
            // A track already chosen, from saved state or an earlier showTrack, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read playback mode from preferences
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service only if not bound yet
        if (audioServiceBound == false && audioBindPending == false) {
            // The pending flag is set before binding, so a quick second onStart does not issue
            // another bind before the first connects.
            audioBindPending = true;
            Intent bindIntent = new Intent("teldedor.radioafrique.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Set player type
            bindIntent.putExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 2);
            // Bound but not started here, with the START action and player type 2;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false && cacheBindPending == false) {
            cacheBindPending = true;
            // Start the audio cache service if it isn't running
            Intent bindIntent = new Intent("teldedor.radioafrique.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(bindIntent);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound across a restart, so only the cache file switch and merge are
            // repeated.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast9946_cache.dat");
        }

        // Register the broadcast receiver for receiving status from the audio service
        if (audioReceiver == null) {
            // Each receiver is created only when null; onStop nulls them, so every onStart
            // registers a fresh set exactly once.
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.broadcast.STATE_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.POSITION_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.TRACK_CHANGED");
            filter.addAction("teldedor.radioafrique.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles state, position, track and error broadcasts from the audio service.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register broadcast receiver for receiving status from the file downloader
        // service
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles byte progress, cancel and error broadcasts for downloads.
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register the broadcast receiver for receiving status from the audio cache
        // service
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Handles download, status, delete, cancel and error broadcasts from the cache.
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Ensure seekbar etc are up to date in case there is currently a file playing when we
        // re-enter the app.
        updateSeekBar();
    }

    @Override
    public void onDestroy() {
        // All cleanup is done in onStop.
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Undoes everything onStart set up, in a fixed order: save, unbind, unregister, then drop
        // cached views.
        super.onStop();

        // Asked to save while the cache service reference is still held; it is nulled a few steps
        // later.
        AudioCacheService.requestSave(this, audioCacheService);

        // Flags and references are reset together so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // progressUpdater stops rescheduling once seekBar or audioService is null, so clearing
        // these ends the once-a-second updates while stopped.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens the podcast preferences; the chosen play mode takes effect at the next
            // onStart.
            case teldedor.radioafrique.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case teldedor.radioafrique.R.id.stop:
                // Same as the context menu's Stop: only when the service holds this playlist.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("teldedor.radioafrique.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Jumps to the playlist's current index, or shows a toast when there is none or no
            // playlist.
            case teldedor.radioafrique.R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, teldedor.radioafrique.R.string.no_current_track, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, teldedor.radioafrique.R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                return true;
            // Same behaviour as the context menu's Rewind.
            case teldedor.radioafrique.R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem playing = playlist.getCurrentItem();
                        if (playing != null) {
                            audioCacheService.setProgress(playing.uri, 0);
                        }
                    }

                    // Only update seek bar if this is the currently selected file
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case teldedor.radioafrique.R.id.download:
                // Same direct call or DOWNLOAD intent fallback as the context menu's Download.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    // No audio cache running, so start it with the download request.
                    Intent download = new Intent("teldedor.radioafrique.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    download.putExtra("teldedor.radioafrique.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case teldedor.radioafrique.R.id.cancel_download:
                // As with the context menu, cancelling needs a bound cache service.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case teldedor.radioafrique.R.id.delete:
                // Direct delete when bound, otherwise a DELETE intent that starts the cache
                // service.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("teldedor.radioafrique.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case teldedor.radioafrique.R.id.share:
                // Starts from the activity title, replaced by "title (artist, album, date) uri"
                // built from the shown item. For example, title "Ep", artist "Ann", no album or
                // date gives "Ep (Ann) " followed by the item's URI; the parenthesis is only added
                // when at least one extra field is present.
                String link = getTitle().toString();
                if (playlist != null) {
                    String itemLink = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        // Check if we got any extra data
                        boolean artistGot = artist != null && artist.length() > 0;
                        boolean albumGot = album != null && album.length() > 0;
                        boolean dateGot = date != null && date.length() > 0;

                        if (artistGot || albumGot || dateGot) {
                            trackTitle = trackTitle + " (";
                        }
                        if (artistGot) {
                            trackTitle = trackTitle + artist;
                            if (albumGot) {
                                trackTitle = trackTitle + ", " + album;
                            }
                            if (dateGot) {
                                // The date is shown with abbreviated names and without time; a
                                // date that fails to parse is left out.
                                Date broadcastDate = DateParser
                                        .parse(date);
                                if (broadcastDate != null)
                                    trackTitle = trackTitle + ", "
                                            + DateUtils.formatDateTime(
                                            this,
                                            broadcastDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (albumGot) {
                            trackTitle = trackTitle + album;
                            if (dateGot) {
                                Date broadcastDate = DateParser
                                        .parse(date);
                                if (broadcastDate != null)
                                    trackTitle = trackTitle + ", "
                                            + DateUtils.formatDateTime(
                                            this,
                                            broadcastDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (dateGot) {
                            Date broadcastDate = DateParser
                                    .parse(date);
                            if (broadcastDate != null)
                                trackTitle = trackTitle
                                        + DateUtils.formatDateTime(
                                        this,
                                        broadcastDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                        if (artistGot || albumGot || dateGot) {
                            trackTitle = trackTitle + ")";
                        }

                        itemLink = trackTitle + " " + audioItem.uri;
                    }
                    link = itemLink;
                }
                // A plain-text send intent; the text is the listening_to resource formatted with
                // the built link.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(teldedor.radioafrique.R.string.listening_to, link));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(teldedor.radioafrique.R.id.contentAdLayout));
    }

    /**
     * Display information for the track corresponding to the given index in the current playlist.
     */
    private void showTrack(int index) {
        // An unknown playlist or an index with no item leaves everything unchanged, including
        // trackIndex, so only valid indexes are ever stored.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        this.trackIndex = index;

        // Header text
        String titleText = item.title;
        String descriptionText = item.description;
        String dateText = "";
        // Try to parse out the difference between the dates and convert to string
        if (item.date != null && item.date.length() > 0) {
            // A parsed date becomes a relative span to now with minute resolution and abbreviated
            // units; an unparseable date is shown as it was given.
            Date broadcastDate = DateParser.parse(item.date);
            Date now = new Date();
            if (broadcastDate != null) {
                dateText = DateUtils.getRelativeTimeSpanString(broadcastDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView text = (TextView) findViewById(teldedor.radioafrique.R.id.title_text);
        if (text != null) {
            text.setText(titleText);
        }
        text = (TextView) findViewById(teldedor.radioafrique.R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown as a one-based position: index 0 of a 12-item playlist is displayed with 1 and
            // 12.
            String trackText = getString(teldedor.radioafrique.R.string.x_of_y, trackIndex + 1, playlist
                    .size());
            if (text != null) {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(teldedor.radioafrique.R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (text != null) {
                text.setText(dateText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(teldedor.radioafrique.R.id.description_text);
        if (text != null) {
            // A null description falls back to the no_description string; an empty one is shown as
            // is.
            text.setText(descriptionText == null ? getString(teldedor.radioafrique.R.string.no_description)
                    : descriptionText);
        }

        TextView heading = (TextView) findViewById(teldedor.radioafrique.R.id.artist_heading);
        View line = findViewById(teldedor.radioafrique.R.id.artist_line);
        text = (TextView) findViewById(teldedor.radioafrique.R.id.artist_text);
        // No artist information is available for the feed
        String artistText = "";
        if (artistText.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(artistText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }


        // Status text comes from the cache, the download bar is hidden unless this file is
        // downloading, and the saved position is restored.
        String fromUri = item.uri;
        // Check cache status
        updateStatus(fromUri);
        if (getCacheStatus(fromUri) != CacheItem.CacheState.DOWNLOADING) {
            // Reset progress bar
            hideDownloadProgress();
        }

        // Check if we have progress
        restoreProgress(fromUri);

        // Total time
        if (item.duration > 0) {
            // duration is in seconds; the seek bar maximum is scaled to milliseconds below.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                // Item duration is in seconds and the seek bar works in milliseconds, matching
                // getPosition. For example, 90 s gives a max of 90000.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menu items and service state are refreshed last, so live playback state overrides the
        // restored saved progress for the playing track.
        updateGotoMenuItem();

        updateMenuItems();

        updateFromService();

        getActivityTitleForAnalytics();
        // The event is named after the podcast activity resolved from podcastId.
        Analytics.logEvent("Podcast ("
                + AppInfo.getActivityName(this, podcastId) + ")",
                "Show Track", titleText);
    }

    private SeekBar getSeekBar() {
        // Looked up once and kept until onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(teldedor.radioafrique.R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Only changes visibility and invalidates the menu when the computed value differs from the
     * current one, avoiding needless menu rebuilds.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean valid = audioService != null && trackIndex != -1
                    && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != valid) {
                gotoTrackItem.setVisible(valid);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Check if this is the currently selected track.
     */
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with trackIndex, not the service's index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;

    }

    /**
     * Check if the current playlist is loaded/playing.
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same playlist, whatever its playback state, so
        // callers that need playback also check isPlaying.
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    private void setCurrentTime(String text) {
        // Each text setter looks up its view on first use and does nothing when the layout lacks
        // it.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(teldedor.radioafrique.R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(teldedor.radioafrique.R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(teldedor.radioafrique.R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Updates the cache status.
     *
     * @param fromUri The file to update status for.
     */
    private void updateStatus(String fromUri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(fromUri));
        }
    }

    /**
     * Update texts that display status information.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        // STOPPED and READY clear the text; every other state shows the label that the state
        // itself provides.
        if (statusText == null) {
            statusText = (TextView) findViewById(teldedor.radioafrique.R.id.status_text);
        }
        if (statusText != null) {
            // Stopped and ready states show no text
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Hide the download progress bar.
     */
    private void hideDownloadProgress() {
        // Looked up lazily, like the text views.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(teldedor.radioafrique.R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Get the current cache status.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        // NONE when unbound, so callers treat an unbound cache as having no state for the file.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fromUri);
        }
        return status;
    }

    /**
     * Restore progress on seekbar to the one we may have paused/stopped the audio at
     *
     * @param fromUri The URI to show progress for.
     */
    private void restoreProgress(String fromUri) {
        // Only a positive saved position is applied; 0 leaves the seek bar as it was. For example,
        // a saved 65000 puts the bar at 65000 ms and the time text at that position.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    /**
     * Update the play/pause controls according to playing state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and the button area's click listener matches:
        // pause while playing, play otherwise.
        if (playButton == null)
            playButton = (ImageButton) findViewById(teldedor.radioafrique.R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(teldedor.radioafrique.R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(teldedor.radioafrique.R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener
                    : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check if the given URI is currently queued or downloading.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        // False when unbound; QUEUED counts here, unlike isDownloading.
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Check if the given URI is currently downloading.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Check if the given URI is possible to download. Will return false if queued, downloading,
     * downloaded, or currently playing.
     */
    private boolean isDownloadable(String fromUri) {
        // False when unbound. Every status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING,
        // for example NONE, CANCELLED, ERROR, PAUSED or STREAMING, allows a download.
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Update options menu items according to the file being cached.
     */
    private void updateMenuItems() {
        // Same rules as onPrepareOptionsMenu, except that Cancel here only shows while
        // DOWNLOADING. Each item is changed only when its visibility differs, and the menu is
        // invalidated once if anything changed.
        boolean update = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only if valid, streaming track and not cached.
            boolean validStreamingItem = item != null && item.isRemote()
                    && !audioCacheService.isFileCached(fromUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean valid = validStreamingItem && isDownloadable(fromUri);
                if (visible != valid) {
                    update = true;
                    downloadItem.setVisible(valid);
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean valid = validStreamingItem && isDownloading(fromUri);
                if (visible != valid) {
                    update = true;
                    cancelDownloadItem.setVisible(valid);
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean valid = !validStreamingItem
                        && audioCacheService.isFileCached(getCurrentFile());
                if (visible != valid) {
                    update = true;
                    deleteItem.setVisible(valid);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                update = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                update = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                update = true;
                deleteItem.setVisible(false);
            }
        }
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the UI elements based on the current state of the AudioService.
     */
    private void updateFromService() {
        // Maps the service's current playback state onto buttons, seek bar, blinking and status
        // text; it runs after showTrack and uses the shown track's file for cache state.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                // Enable controls
                updateSeekBar();
                // Stop blinking
                stopBlink();
                // Update status to playing
                updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                // Start blinking
                startBlink();
                // Update status
                updateStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Reset all controls
                resetProgress();
                // Stop blinking
                stopBlink();
                // Update status
                updateStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Stop blinking
                stopBlink();
                // Buffering is only shown for a remote track with no cached copy, because a cached
                // file needs no buffering.
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null && currentTrack.isRemote()
                            && (audioCacheService == null || !audioCacheService.isFileCached(currentTrack.uri))) {
                        // Update status
                        setStatusText(getString(teldedor.radioafrique.R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Reset progress and texts.
     */
    private void resetProgress() {
        // Puts the bar and the time text back to the start.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(teldedor.radioafrique.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Set up the play/pause/total time display.
     */
    private void updateSeekBar() {
        // The seek bar is re-found on every call. For the live track the bar shows the service's
        // duration and position, otherwise the saved position of the shown track or 0. A new
        // change listener is attached each time, and the once-a-second updater is started when the
        // service is playing.
        seekBar = (SeekBar) this.findViewById(teldedor.radioafrique.R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && currentlyPlaying) {
                // The service duration replaces the seconds-based maximum set in showTrack, and
                // matches getPosition's units.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The first update comes one second later; progressUpdater then reschedules
                    // itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the live track: the saved position, or 0 when there is none or the cache is
                // unbound.
                AudioItem shownItem = null;
                if (playlist != null) {
                    shownItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && shownItem != null) {
                    int progress = audioCacheService.getProgress(shownItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
                    // If the drag was initiated by the user
                    if (fromTouch && audioService != null) {
                        if (playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        // Store progress with audio cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }
            });
            // Ensure pause/play is set correctly
            updatePlayPauseButtons(audioService.isPlaying() && currentlyPlaying);
        }
    }

    /**
     * Copies the service position into the bar and time text when the service is on the shown
     * track and playing or paused, then reposts itself every second while playing; it stops once
     * playback stops or onStop has cleared seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                boolean playing = (audioService.isPlaying() || audioService.isPaused())
                        && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentIndex == trackIndex);
                if (playing) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Starts blinking the current time */
    private void startBlink() {
        // Blinking indicates a paused track.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /** Stops blinking and shows the current time */
    private void stopBlink() {
        // The text is made visible after stopping, so a tick that hid it does not leave it hidden.
        // Nothing happens before the time view has been looked up.
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolve the cache-based state for a file.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        // Falls back to the default when the cache is unbound or reports NONE: a DOWNLOADED file
        // playing reads DOWNLOADED, an unknown one reads PLAYING.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(file);
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        } else {
            return defaultState;
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the mode from preferences and logs the same "Play" event as the context menu.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast9946");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Pausing only affects the service when it is on the shown track.
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change applies to this screen only for player type 2, a known item, a
            // playlist whose current index is the shown track and an item matching that playlist's
            // current item. Otherwise the controls are reset: a service playing index 4 while
            // index 2 is shown leaves index 2 at 0:00 with the play button.
            if ("teldedor.radioafrique.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("teldedor.radioafrique.extra.STATE");
                int audioType = intent.getIntExtra("teldedor.radioafrique.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("teldedor.radioafrique.extra.CURRENT_ITEM");

                if (audioType != 2
                        || playlist == null
                        || audioItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !audioItem.isSameItem(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                } else {
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other value.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(audioState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState newStatus = null;
                    if (audioState == AudioService.PlaybackState.Playing) {
                        // Enable controls
                        updateSeekBar();
                        // Stop blinking
                        stopBlink();
                        // Update status to playing
                        newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                    } else if (audioState == AudioService.PlaybackState.Paused) {
                        // Start blinking
                        startBlink();
                        // Update status
                        newStatus = CacheItem.CacheState.PAUSED;
                    } else if (audioState == AudioService.PlaybackState.Stopped) {
                        // Reset all controls
                        resetProgress();
                        // Stop blinking
                        stopBlink();
                        newStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                    } else if (audioState == AudioService.PlaybackState.Preparing) {
                        // Stop blinking
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isFileCached(currentTrack.uri))) {
                                // Update status
                                setStatusText(getString(teldedor.radioafrique.R.string.buffering));
                            }
                        }
                    }

                    if (newStatus != null) {
                        updateStatusText(newStatus);
                    }

                    // The "go to current track" item is only rechecked when playback actually
                    // starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
            } else if ("teldedor.radioafrique.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; for the shown file the bar is moved and
                // the position is saved to the cache.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int progress = intent.getIntExtra("teldedor.radioafrique.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    // Store progress with audio cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, progress);
                    }
                }
            } else if ("teldedor.radioafrique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here
            } else if ("teldedor.radioafrique.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which showTrack ignores like any index without an
                // item.
                int newTrackIndex = intent.getIntExtra("teldedor.radioafrique.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it plays this playlist. showTrack
                // ignores an index with no item.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("teldedor.radioafrique.broadcast.ERROR".equals(action)) {
                // Errors are only shown while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /*
     * Receives status updates for cached files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Menu items are only refreshed for loads of the shared cache file or this podcast's
            // own file.
            if ("teldedor.radioafrique.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                // We only care to re-query for information when the cache
                // currently in use is the one loading items
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                        .equals("Podcast9946_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a finished download and a file already in the cache mark the shown track
                // DOWNLOADED. When the service is playing or paused on it, the live position is
                // stored with the status: paused at 120000 ms stores 120000 with DOWNLOADED;
                // otherwise only the status is stored.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    // Reset progress bar
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Store the new status, along with the current progress if known.
                    if (audioCacheService != null && playlist != null) {
                        // -1 means no position is known because the service is not playing or
                        // paused on this track. In that case only the status is stored.
                        int currentProgress = -1;
                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            currentProgress = audioService.getPosition();
                        }
                        if (currentProgress != -1) {
                            // Store the new status along with current progress
                            audioCacheService.setProgressStatus(fromUri,
                                    currentProgress,
                                    CacheItem.CacheState.DOWNLOADED);
                        } else {
                            // Store new status only
                            audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(teldedor.radioafrique.R.string.status_deleted));
                    // After 4.5 seconds the status reverts to PLAYING or PAUSED from the service,
                    // or to the cache's status; if both services were released by then, only the
                    // menu items are refreshed.
                    if (handler != null) {
                        // Restore the status text after 4.5 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService
                                                .getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, while the status text keeps the "deleted" label
                    // until the delayed runnable runs.
                    Toast.makeText(Podcast9946_Episode.this,
                            context.getString(teldedor.radioafrique.R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty message is shown formatted with error_message; otherwise the generic
                // ERROR label is used.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String message = intent
                            .getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(teldedor.radioafrique.R.string.error_message,
                                message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The STATUS extra must name a CacheState constant, since valueOf throws for other
                // values; a missing extra is ignored.
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FILE");
                if (fromUri != null && fromUri.length() > 0
                        && fromUri.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("teldedor.radioafrique.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
                        updateStatusText(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file as text and, when the total size is known, as a
     * progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("teldedor.radioafrique.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra("teldedor.radioafrique.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts go through toProgressUnits before
                    // setting the bar; once progress equals the maximum the bar is hidden.
                    if (totalBytes > 0) {
                        // File size known, show progress of total
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(teldedor.radioafrique.R.string.downloading_x_of_y_bytesize));
                        setStatusText(progress);

                        int intProgress = TimeFormatter.toProgressUnits(progressBytes);
                        int intMax = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(teldedor.radioafrique.R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(intMax);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < intMax ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        // contains progress in bytes. No file size known
                        String progress = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(teldedor.radioafrique.R.string.downloading_x_bytesize));
                        // Without a total size only the text with the byte count is shown; the bar
                        // is left as it was.
                        setStatusText(progress);
                    }
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A cancelled download hides the bar and updates the menus.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent
                            .getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                    // Same message handling as the cache error, plus hiding the download bar.
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(teldedor.radioafrique.R.string.error_message,
                                message));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
