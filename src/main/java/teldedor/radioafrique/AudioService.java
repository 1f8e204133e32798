/*
 * A started and bound service that owns one MediaPlayer and plays tracks of the playlist a screen
 * gives it. Commands arrive as intents in onStartCommand. play picks a track; playTrack resets the
 * player, chooses an asset descriptor, a cached local copy or the uri, and prepares
 * asynchronously; onPrepared then seeks and starts. Every state change is copied into the
 * playlist's playbackState, optionally into the audio cache, and out as local broadcasts, while a
 * main-thread ticker sends the position each second. A PLAY for a playlist the service does not
 * hold waits in pendingPlay until a manager's load reaches onPlaylistLoaded.
 */
package teldedor.radioafrique;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it, hand it their playlist and start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports its state, position, now-playing
 * text, track changes and errors through local broadcasts. START is sent only to bind.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** The names are stored with the playlists; they stay as they are spelled. */
  public enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
  }

  private static final String ACTION = "teldedor.radioafrique.audio.action.";
  private static final String EXTRA = "teldedor.radioafrique.extra.";
  private static final String BROADCAST = "teldedor.radioafrique.broadcast.";
  private static final String CHANNEL_ID = "audio_playback";

  /** The running service, for the playlist managers' static hooks. */
  private static volatile AudioService instance;

  /** 0 when an audio screen plays, 2 when a podcast screen does; sent with every state change. */
  public int playerType;
  /** The index in the playlist of the track last started. */
  public int currentIndex = -1;

  /**
   * All timed work, the ticker and the waiting plays, runs on the main thread through this
   * handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  private volatile Playlist playlist;
  private volatile AudioItem currentItem = AudioItem.empty();
  private volatile PlaybackState state = PlaybackState.Stopped;
  private volatile boolean prepared;
  private volatile boolean streaming;
  private boolean playWhenReady;
  /**
   * Milliseconds to seek to once the player is prepared; 0 means start at the beginning.
   */
  private int seekOnPrepare;
  /** A PLAY for another playlist, waiting until that playlist's manager has loaded it. */
  private Intent pendingPlay;
  private BroadcastReceiver managerReceiver;

  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms until resetPlayer or pause removes it.
      broadcastPosition();
      handler.postDelayed(this, 1000);
    }
  };

  /** A playlist manager loaded a playlist from its file: a PLAY waiting for it goes on. */
  static void onPlaylistLoaded(final Playlist playlist) {
    // Read once into a local so a service destroyed meanwhile cannot become null between the check
    // and the use; the post moves the work to the main thread, where pendingPlay is handled.
    final AudioService service = instance;
    if (service != null && playlist != null)
      service.handler.post(() -> service.playLoaded(playlist));
  }

  /**
   * A playlist manager expanded this playlist. Nothing waits for it here: the screens hand the
   * expanded playlist over with setPlaylist.
   */
  static void onPlaylistExpanded(Playlist playlist) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // The channel must exist before the first startForeground on Android 8 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    instance = null;
    // Unregisters any waiting manager receiver and drops queued ticks and waiting plays before the
    // player is released.
    clearPendingPlay();
    handler.removeCallbacksAndMessages(null);
    player.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
    // recreating the service after its process is killed.
    String action = intent == null ? null : intent.getAction();
    if (getPlayAction().equals(action)) {
      play(intent);
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getNextAction().equals(action)) {
      // NEXT plays only when advance returns true; otherwise the current track goes on.
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
        playTrack(playlist.getCurrentIndex(), 0);
    } else if (getPreviousAction().equals(action)) {
      if (playlist != null && playlist.size() > 0) {
        // PREVIOUS always plays the resulting current track from its start.
        playlist.previous();
        playTrack(playlist.getCurrentIndex(), 0);
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays TRACK_INDEX of the playlist (its current track when the index is not valid), from SEEK_TO
   * ms; the paused track resumes. A PLAYLIST_ID other than the playlist's waits for that playlist
   * to be loaded.
   */
  private void play(Intent intent) {
    // Without PLAYER_TYPE, the last player type is kept.
    playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
    String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      loadThenPlay(intent);
      return;
    }
    Playlist p = playlist;
    if (p == null || p.size() == 0)
      return;
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    // Example: TRACK_INDEX -1 with a valid current index of 3 plays track 3; with no valid current
    // index it plays track 0.
    if (!p.isValidIndex(index))
      index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
    // A PLAY for the track already loaded does not restart it: Paused resumes, while Playing and
    // Preparing are left alone.
    if (state != PlaybackState.Stopped && p.getItem(index).isSameItem(currentItem)) {
      if (state == PlaybackState.Paused)
        resume();
      return;
    }
    playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
  }

  private void playTrack(int index, int seekTo) {
    AudioItem item = playlist.getItem(index);
    // The player must be reset before setDataSource, which MediaPlayer accepts only in its idle
    // state.
    resetPlayer();
    playlist.setCurrentIndex(index);
    currentIndex = index;
    currentItem = item;
    seekOnPrepare = seekTo;
    // TRACK_CHANGED goes out before loading, so it is sent even when the load then fails.
    broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // Example: folder "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3"; with no folder the
        // uri is opened as it is.
        AssetFileDescriptor afd = getAssets().openFd(
            folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          // Closed in finally, so the descriptor is closed whether or not setDataSource succeeds.
          afd.close();
        }
        streaming = false;
      } else {
        // A remote file that AudioCacheService has downloaded plays from its local copy.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        boolean cached = cache != null && cache.isFileCached(item.uri);
        player.setDataSource(this, Uri.parse(cached ? cache.getFilePath(item.uri) : item.uri));
        // Example: a cached remote file plays from its path with streaming false, and an uncached
        // one plays from its URL with streaming true; a local path never counts as streaming.
        streaming = item.isRemote() && !cached;
      }
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // Any failure to open or set the source stops the service and broadcasts ERROR with the
      // track title; the Preparing state and the notification are then skipped.
      fail();
      return;
    }
    setState(PlaybackState.Preparing);
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
        .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    // The service stays in the foreground from the moment a track starts loading, showing the
    // now-playing title and the playlist title.
    startForeground(R.id.audio_playback_notification, buildNotification());
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // The seek is done before start, so playback begins at the saved position.
    if (seekOnPrepare > 0)
      mp.seekTo(seekOnPrepare);
    resume();
  }

  /** At the end of a track, a playlist that plays on moves to the next track as its repeat mode says. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    Playlist p = playlist;
    // Any other playlist source, or advance returning false, stops playback and the service.
    if (p != null && p.source == Playlist.PlaylistSource.AUTOMATIC
        && p.advance(Playlist.AdvanceReason.AUTOMATIC))
      playTrack(p.getCurrentIndex(), 0);
    else
      stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void resume() {
    player.start();
    setState(PlaybackState.Playing);
    // Removing before posting keeps a single ticker chain, even if resume is called twice.
    handler.removeCallbacks(positionTicker);
    handler.post(positionTicker);
  }

  private void pause() {
    // Only a playing track pauses; a PAUSE while Preparing is ignored.
    if (state != PlaybackState.Playing)
      return;
    player.pause();
    handler.removeCallbacks(positionTicker);
    setState(PlaybackState.Paused);
    // The ticker is now off, so one last position is sent for the screens to show.
    broadcastPosition();
  }

  private void stop() {
    clearPendingPlay();
    resetPlayer();
    setState(PlaybackState.Stopped);
    // true also removes the notification.
    stopForeground(true);
    stopSelf();
  }

  private void fail() {
    // stop runs first, so receivers see STATE_CHANGED Stopped before ERROR.
    stop();
    broadcastError(currentItem.title);
  }

  private void resetPlayer() {
    handler.removeCallbacks(positionTicker);
    // With prepared false, getDuration and getPosition answer -1 until the next onPrepared.
    prepared = false;
    player.reset();
  }

  private void setState(PlaybackState newState) {
    state = newState;
    Playlist p = playlist;
    if (p != null)
      p.playbackState = newState;
    // With cache updates on (the podcast screens), the current item's cache state follows playback.
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    // Only Playing and Paused reach the cache, and only when playWhenReady is set, a cache map is
    // registered and the item is a real one. Paused maps to PAUSED, and Playing maps to STREAMING
    // over the network and to PLAYING otherwise.
    if (playWhenReady && cache != null && currentItem != AudioItem.empty()
        && (newState == PlaybackState.Playing || newState == PlaybackState.Paused))
      cache.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
          : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    Intent intent = new Intent(BROADCAST + "STATE_CHANGED")
        .putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType);
    // CURRENT_ITEM is left out until a track has been started, so receivers must allow it to be
    // missing.
    if (currentItem != AudioItem.empty())
      intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
    broadcast(intent);
  }

  private void broadcastPosition() {
    // SEEK_POSITION is -1 while the track is not prepared.
    broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
        .putExtra(EXTRA + "SEEK_POSITION", getPosition())
        .putExtra(EXTRA + "FILE", currentItem.uri));
  }

  private void broadcastError(String title) {
    broadcast(new Intent(BROADCAST + "ERROR")
        .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title == null ? "" : title)));
  }

  private void broadcast(Intent intent) {
    // LocalBroadcastManager matches categories, so every receiver's filter must list
    // CATEGORY_DEFAULT, as the one in loadThenPlay does.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /** Opens the playlist's screen, which learns from "fromNotification" where it was opened from. */
  private android.app.Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getNowPlayingText())
        .setContentText(playlist.title)
        .setOnlyAlertOnce(true)
        .setShowWhen(false);
    if (playlist.activityClassName != null) {
      Intent open = new Intent().setClassName(this, playlist.activityClassName)
          .putExtra("fromNotification", true);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras
      // with each new notification.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  /**
   * Sends the PLAYLIST_LOAD_INTENT of a PLAY for another playlist (one fired after a download), and
   * plays once onPlaylistLoaded brings that playlist. The playlist's manager saying it could not
   * load the file ends the wait with an error.
   */
  private void loadThenPlay(final Intent intent) {
    // Only one play waits at a time; a new one replaces any earlier one along with its receiver.
    clearPendingPlay();
    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    final String title = intent.getStringExtra(EXTRA + "TITLE");
    if (load == null) {
      broadcastError(title);
      return;
    }
    pendingPlay = intent;
    String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
    if (prefix != null) {
      managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcast) {
          // A screen's own load may find the file too old; the service's load takes any age.
          if (!PlaylistStatus.STALE.name().equals(
              broadcast.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS"))) {
            clearPendingPlay();
            broadcastError(title);
          }
        }
      };
      // Without a manager prefix there is no failure receiver, so the wait ends only with a
      // matching load, a CanceledException or stop.
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.registerReceiver(managerReceiver, filter);
    }
    try {
      load.send();
    } catch (PendingIntent.CanceledException e) {
      clearPendingPlay();
      broadcastError(title);
    }
  }

  private void playLoaded(Playlist loaded) {
    Intent intent = pendingPlay;
    // Loads of other playlists are ignored, and the play keeps waiting.
    if (intent != null && loaded.id != null
        && loaded.id.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
      clearPendingPlay();
      // After setPlaylist the ids match, so play goes on to choose and start the track.
      setPlaylist(loaded);
      play(intent);
    }
  }

  private void clearPendingPlay() {
    pendingPlay = null;
    if (managerReceiver != null) {
      broadcastManager.unregisterReceiver(managerReceiver);
      managerReceiver = null;
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Takes the screen's playlist object without interrupting playback. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // The playlist takes the service's state now, and setState keeps it current afterwards.
    if (playlist != null)
      playlist.playbackState = state;
  }

  /** The track last started; AudioItem.empty() before the first. */
  public AudioItem getCurrentItem() {
    return currentItem;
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

  /** The track is loaded, so its duration and position are known. */
  public boolean isPrepared() {
    return prepared;
  }

  public String getNowPlayingText() {
    String title = currentItem.title;
    return title == null ? "" : title;
  }

  /** In ms; -1 when unknown. */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /** In ms; -1 when unknown. */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int millis) {
    if (prepared) {
      player.seekTo(millis);
      broadcastPosition();
    } else if (state == PlaybackState.Preparing) {
      // While Preparing, the seek is saved for onPrepared; while Stopped, it is dropped.
      seekOnPrepare = millis;
    }
  }

  /** The track comes over the network. */
  public boolean isStreaming() {
    return streaming;
  }

  /** A track is loaded from a file on the device. */
  public boolean isPlayingLocalFile() {
    // Preparing counts, as does a cached remote file.
    return state != PlaybackState.Stopped && !streaming;
  }

  public Playlist.RepeatMode getRepeatMode() {
    Playlist p = playlist;
    // Without a playlist the answers are repeat OFF and, below, shuffle SEQUENTIAL.
    return p == null ? Playlist.RepeatMode.OFF : p.repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    Playlist p = playlist;
    if (p != null)
      p.repeatMode = repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist p = playlist;
    return p == null ? Playlist.ShuffleMode.SEQUENTIAL : p.shuffleMode;
  }

  public int getPlayerType() {
    return playerType;
  }

  /**
   * Set by the screens with the playlist they hand over: true turns on the cache updates that
   * make the current item's cache state follow playback. It starts nothing.
   */
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }
}
