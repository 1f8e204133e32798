/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job is chosen by a prefixed action string, and each outcome is reported through local
 * broadcasts. A load reads a playlist file, rejects it if it is too old, and on success publishes
 * it as the static shared playlist. An expand builds a new playlist from that shared one plus four
 * string-array resources and can then save it, while a save writes the shared playlist to a path.
 * Every step goes through setStatus, which also stores the status in SharedPreferences so the
 * static helpers can report progress without a service instance, and cancel intents act in
 * onStartCommand on the main thread through volatile fields the worker checks.
 */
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

public class Audio35439_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the stored status; PREFS_STATUS is the single key written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "teldedor.radioafrique.Audio35439.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Action suffixes; each is appended to getActionPrefix() both when intents are built and when
     * they are matched, so both sides must use the same prefix.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "teldedor.radioafrique.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; a missing extra means one day (86,400,000), and 0
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = "teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "teldedor.radioafrique.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not an empty string; the expanded playlist is then
     * saved to that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance; load and expand replace it, expand and save
     * read it, and other classes reach it through getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the running
     * job through these fields while the worker thread uses them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so later load or expand intents
     * handled by the same instance take their cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio35439_PlaylistManager() {
        super(Audio35439_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends the generic failure broadcast; the status extra carries the current status, so callers
     * set the failure status first, and the filename and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the playlist through a PlaylistFile wrapper kept in loader, so cancel and onDestroy
     * see the running save. A null playlist, a null or empty path, or an IOException all end in
     * ERROR_SAVING with an error broadcast carrying the path, while success sets SAVED and
     * broadcasts the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(path);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed loads. For cancelled loads
     * the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so a cancel from the main thread can mark this load cancelled, and the
        // isCancelled check after load() then sees it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus failedStatus;
            try {
                // Taken before load() so the time spent reading does not count toward the age.
                long start = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the playlist's age in ms. For example, a start of 10,000,000 and a
                    // timestamp of 9,000,000 give 1,000,000, which is fresh under the 86,400,000
                    // default.
                    long age = start - loader.timestamp;
                    // A positive maxAge rejects playlists older than it (or dated in the future)
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh load notifies AudioService; stale and failed loads return
                        // null without telling it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failedStatus);
        }
        return null;
    }

    /**
     * commit writes synchronously, so the status is stored before setStatus returns and readStatus
     * elsewhere sees it at once.
     */
    private void saveStatus(String id, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Single point for status changes: the field feeds this instance's broadcasts, and the stored
     * copy feeds the static status helpers.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREFS_STATUS, value);
    }

    /**
     * Builds an explicit intent whose max age of 0 disables the age check in loadPlaylist, so a
     * playlist of any age loads.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio35439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored; this class only ever stores
     * PlaylistStatus.name() values, so valueOf can parse what it finds.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (prefs != null && prefs.contains(PREFS_STATUS)) ? PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * These checks read the stored status, not a live instance, so they report the last status any
     * instance set.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by every action and broadcast name; receivers must register for this prefix plus the
     * broadcast suffix.
     */
    public static String getActionPrefix() {
        return "teldedor.radioafrique.Audio35439.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist value) {
        sharedPlaylist = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load that is still running or pending when the service is destroyed, but the
        // SAVING status check leaves a save untouched.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isRunning() && !loader.isPending()))) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcastIntent;
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING before the path is checked, so an empty path still passes
            // through LOADING to ERROR_LOADING.
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                playlist = loadPlaylist(path, maxAge);
                // The load counts as cancelled if the cancel flag is set, the loader was marked
                // cancelled, or an expander left from an earlier expand is cancelled; any of these
                // ends in CANCELLED_LOADING with an error broadcast, even if a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published as the shared playlist before the broadcast, so
                                // receivers can fetch it through getSharedPlaylist.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, path);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }
                            return;
                        }
                        // No playlist: the status extra carries whatever loadPlaylist set, such as
                        // STALE or NOT_FOUND.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, path);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                boolean saveAfter;
                setStatus(PlaylistStatus.EXPANDING);
                // Expand starts from the shared playlist, so a load must have published one first;
                // without one the job fails at once.
                Playlist src = sharedPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = src.id;
                // Each array id defaults to 0, which names no resource, so getStringArray below
                // throws unless all four ids are supplied.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path2 = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to "", so the save flag is still read; savePlaylist
                // then rejects the null path with ERROR_SAVING.
                if (!"".equals(path2)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    saveAfter = false;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    playlist = null;
                } else if (src != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel intent or onDestroy can stop the
                        // expansion.
                        this.expander = new Playlist.PlaylistExpander(src.id, src.folder);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] types = resources.getStringArray(typesId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Copies the source's metadata and items onto the expander; expand()
                            // then works from these plus the four arrays, and build() returns a
                            // new playlist.
                            playlistExpander.title = src.title;
                            playlistExpander.items = src.items;
                            playlistExpander.description = src.description;
                            playlistExpander.source = src.source;
                            playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist, while receivers and any later
                        // save get the expanded one.
                        AudioService.onPlaylistExpanded(src);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs inside the same job, so the expanded playlist is saved before the
                        // next queued intent starts.
                        if (saveAfter) {
                            savePlaylist(playlist, path2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when the expander was cancelled; the id comes from the source playlist
                // read at the start.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job already
        // running on the worker thread; the queued cancel intent then does nothing in
        // onHandleIntent.
        if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
