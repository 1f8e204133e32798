package teldedor.radioafrique;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 * <p/>
 */
public class Podcast9946_PlaylistManager extends IntentService {
  public static final String ACTION_PREFIX = "teldedor.radioafrique.Podcast9946.PlaylistManager.";
  private static final String PREFERENCES_NAME = "teldedor.radioafrique.Podcast9946.PlaylistManager";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_FILENAME = "teldedor.radioafrique.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE = "teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String EXTRA_STATUS = "teldedor.radioafrique.PlaylistManager.extra.STATUS";
  // Properties
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides read these fields.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcaster;
  // Helpers


  /**
   * Creates an {@link Intent} for the {@link #ACTION_LOAD} intent.
   * The {@link Intent} allows to update the playlist, if needed.
   * Intent extras contain all parameters required to update the playlist.
   *
   * @param context the context to use.
   * @param filename the filename where to load the playlist from.
   * @return an intent to launch this service with the passed parameters.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9946_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 turns off the age check in loadPlaylist, so a load from this helper never reports STALE.
    // An intent without this extra gets one day instead.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Attempts to load the playlist from the provided filename.
   * When maxAge is positive and the stored playlist is older than it, the playlist is marked stale and not loaded.
   *
   * @param filename the filename where to load the playlist from.
   * @param maxAge the maximum accepted age in milliseconds, or 0 for no limit.
   * @return the playlist from file or <code>null</code> if any errors occur.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    loader = new Playlist.PlaylistFile();
    if (loader == null)
      return null;
    Playlist existingPlaylist = null;
    try {
      // Sampled before opening, so time spent in open does not count toward the file's age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // If the loader was cancelled while opening, null is returned and the status stays LOADING,
      // as set by onHandleIntent.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        long passed = now - loader.timestamp;
        // A negative age means the file is dated in the future; it is treated as stale like an
        // over-age file. Example: maxAge 86400000, file written 25 h ago, passed 90000000 >
        // maxAge, so STALE.
        if (maxAge > 0 && (passed < 0 || passed > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          existingPlaylist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The listener is notified here, before onHandleIntent checks for cancellation, so it
          // can receive a playlist that is then dropped as cancelled.
          AudioService.onPlaylistLoaded(existingPlaylist);
        }
      } else if (!loader.isCancelled()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return existingPlaylist;
  }

  /**
   * Reads the persisted status, so other components see the last setStatus. Returns UNKNOWN when
   * nothing is stored. A stored string that is not a PlaylistStatus name makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the current playlist statically.
   *
   * @param playlist the playlist to set as current.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Attempts to save the provided playlist to the specified filename.
   * Broadcasts the result, either as saved or as an error.
   *
   * @param playlist the playlist to save.
   * @param filename the filename where to save the playlist.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Persisted before writing, so isSaving() reports true and onDestroy leaves the loader running
    // during the save.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The status is kept in memory for broadcasts and in preferences for the static queries. Callers
   * set it before any broadcastError.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the in-memory status, so setStatus must run first.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  // Statics

  /**
   * An helper method for other classes, to get the current loaded playlist.
   *
   * @return the current playlist or <code>null</code> if no playlist was loaded.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading and as saving, since an expand can end in a save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Creates an IntentService with the specified name.
   */
  public Podcast9946_PlaylistManager() {
    super("Podcast9946_PlaylistManager");
    // Memory only; the persisted status stays as it was until the first setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  @Override public void onCreate() {
    super.onCreate();
    // Created before any onHandleIntent runs, so every broadcast below has it set.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels any loading or expanding process.
   * Unless the playlist is currently being saved, a running loader is flagged as cancelled;
   * a running expander is always cancelled.
   */
  @Override public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Handles cancel requests right away: flags the cancellation, cancels any loader or expander
   * and stops this service.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
    // intent is still being handled. Nothing clears cancelled, so every later load or expand in
    // this instance ends as cancelled.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued and later reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra the default age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loading, so a cancelled load never replaces currentPlaylist, even if a
        // playlist was read.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart. It
          // is LOADING when the loader was cancelled while opening.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a loaded currentPlaylist. Without one, ERROR_EXPANDING is broadcast with
        // no id.
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          Playlist expandedPlaylist = null;
          // All four array ids must be supplied, because 0 is not a valid resource id for
          // getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test and is then rejected in savePlaylist as ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.language = playlist.language;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The listener gets the playlist as it was before expansion; currentPlaylist is
            // replaced just below.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first, then
            // SAVED or ERROR.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null playlist or an empty filename ends as ERROR_SAVING with an error broadcast.
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // onStartCommand will do the cancellation work.
      }
    }
  }
}
