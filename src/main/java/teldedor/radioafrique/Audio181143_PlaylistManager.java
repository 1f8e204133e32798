/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. A CANCEL intent is acted on in onStartCommand, on
 * the main thread, by flagging the service and marking the running loader or expander cancelled.
 * Every status change goes to both the status field and shared preferences, so readStatus and the
 * static status checks see it from any context. The static currentPlaylist links the steps: LOAD
 * sets it, EXPAND reads it as its source and replaces it with the result, and SAVE writes it out.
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

public class Audio181143_PlaylistManager extends IntentService {
    /**
     * Extras use the prefix "teldedor.radioafrique.PlaylistManager.extra.", not this one.
     */
    public static String getActionPrefix() {
        // Actions are this prefix plus "action." and a name, and broadcasts this prefix plus
        // "broadcast." and a name.
        return "teldedor.radioafrique.Audio181143.PlaylistManager.";
    }

    /**
     * Replaced for each load, save or expansion and kept here so a cancel from onStartCommand or
     * onDestroy, on the main thread, can reach the one the worker thread is running; hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so after one CANCEL every later load or expand request in this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // current status, also stored in the shared preferences

    public Audio181143_PlaylistManager() {
        super("Audio181143_PlaylistManager");
    }

    /**
     * Max age 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent would
     * default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("teldedor.radioafrique.Audio181143.PlaylistManager.action.LOAD", null, context,
                Audio181143_PlaylistManager.class);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status at what the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the read takes does not add to the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: maxAge 86400000 and a file stamped two hours earlier give age
                    // 7200000, so the playlist is FRESH; a stamp in the future gives a negative
                    // age, which counts as STALE whenever maxAge is positive.
                    long age = currentTimeMillis - loader.timestamp;
                    // a max age of zero or less means the file age is not checked
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the preferences rather than the field, so callers need no service instance; UNKNOWN
     * when nothing is stored yet, and valueOf throws if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("teldedor.radioafrique.Audio181143.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        { result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // No playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, without
        // a filename extra when the name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // With status SAVING, onDestroy leaves this loader running instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call after this returns sees the new value.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("teldedor.radioafrique.Audio181143.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that the playlist was saved; the intent returns the filename in the filename extra.
     * @param filename filename the playlist was saved to
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error; the intent returns the current status in the status extra.
     * @param filename filename associated with the playlist, or null
     * @param playlistId ID of the playlist associated with the error, or null; only given when expanding a playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // These checks read the persisted status, which keeps its last value after the service
        // stops, so a finished load reads as FRESH or an error state rather than LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they work only once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request the worker thread is still handling; the CANCEL intent itself is still passed
        // to super.
        if (intent != null && "teldedor.radioafrique.Audio181143.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;   // cancel loading playlist file
            if (expander != null)
                expander.cancel();   // cancel expanding playlist
            // stopSelf leads to onDestroy, which also cancels a loader or expander that is still
            // running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ("teldedor.radioafrique.Audio181143.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (!(filename == null || "".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from the flag, the loader or the expander wins over any result:
                    // even a playlist that loadPlaylist already marked FRESH and passed to
                    // AudioService ends as CANCELLED_LOADING and does not become currentPlaylist.
                    if (cancelled || !(loader == null || !loader.isCancelled()) || !(expander == null || !expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING after a cancelled read.
                        broadcastIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers calling getCurrentPlaylist get this
                            // playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } 
                else {
                    // A null or empty filename extra is a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if ("teldedor.radioafrique.Audio181143.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a loaded or set current playlist; without one the result is
                // ERROR_EXPANDING with no ids in the broadcast.
                Playlist source = currentPlaylist;   // the playlist to be expanded
                playlist = null;    // the expanded playlist
                if (source != null) {
                    String currentPlaylistId = source.id;
                    // All four resource ids must name string arrays; 0, the default when an extra
                    // is missing, names no resource.
                    int filesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with SAVE_AFTER_EXPANDING true
                    // the later save ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); // whether to save the playlist to the given filename after expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // A fresh expander per request carries the source's id, title and
                            // metadata, and sits in the field so a cancel can reach it.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.category = source.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported under the source playlist's id.
                    if (expander != null && expander.isCancelled()) {  // expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, while currentPlaylist
                            // becomes the expanded one just below.
                            AudioService.onPlaylistExpanded(source);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("teldedor.radioafrique.Audio181143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the expanded broadcast, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("teldedor.radioafrique.Audio181143.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; with none, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("teldedor.radioafrique.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("teldedor.radioafrique.Audio181143.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
