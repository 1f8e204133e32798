/*
 * Runs playlist jobs as an IntentService. Callers send load, expand, save or cancel intents, and
 * onHandleIntent works through them one at a time on a worker thread, while onStartCommand acts on
 * cancels at once on the main thread. A loaded or expanded playlist is kept in a static field
 * shared by every instance, so a later expand or save works on whatever an earlier job left there.
 * Each step goes through setStatus into both a volatile field and shared preferences, and each
 * outcome is sent as a local broadcast carrying the filename, the playlist id or the status name.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread. Progress is stored in
 * shared preferences for getStatus, and results are reported as local broadcasts.
 */
public class Podcast25174_PlaylistManager extends IntentService {
    // constants (DRY)
    // actions
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Every action and broadcast name is the prefix plus a suffix, so ACTION_LOAD becomes
     * "teldedor.radioafrique.Podcast25174.PlaylistManager.action.LOAD". A caller or receiver must
     * build the same string to match.
     */
    private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // broadcasts
    private final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    // shared preferences
    public final static String SHARED_PREFS = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    public final static String SHARED_PREFS_STATUS = "STATUS";
    // extras for intents
    private final static String EXTRA_FILENAME = "teldedor.radioafrique.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "teldedor.radioafrique.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "teldedor.radioafrique.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "teldedor.radioafrique.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "teldedor.radioafrique.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "teldedor.radioafrique.PlaylistManager.extra.STATUS";
    //constants
    private final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 1 day

    /**
     * Static, so the playlist outlives each short-lived service instance.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set in onCreate. Every broadcast method relies on it, so none of them can run before the
     * service is created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and write these fields.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super becomes the worker thread's name. The UNKNOWN status set here is
     * held in memory only and is not written to preferences.
     */
    public Podcast25174_PlaylistManager() {
        super(Podcast25174_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /*package*/ final static Playlist getPlaylist() { return sharedPlaylist; }


    /**
     * creates an intent that makes this service load the given playlist file,
     * regardless of the age of the saved playlist
     *
     * @param ctx the caller's context
     * @param playlistFname the file path of the playlist to load
     * @return the load intent
     */
    /*package*/ final static Intent buildLoadIntent(Context ctx, String playlistFname) {
        // An explicit intent naming this class, so only this service receives it.
        Intent fileLoadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast25174_PlaylistManager.class);
        fileLoadIntent.putExtra(EXTRA_FILENAME, playlistFname);
        // 0 turns off the age check in loadPlaylist.
        fileLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return fileLoadIntent;
    }
    /**
     * Returns a playlist only when the file is read in full and is fresh enough. Every other path
     * returns null and leaves the reason in status. The reader is stored in the loader field so
     * that onStartCommand or onDestroy can cancel it mid-read.
     */
    private Playlist loadPlaylist(String playlistFname, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so the time spent reading does not add to the age.
            long curTime = System.currentTimeMillis();
            loader.load(this, playlistFname);
            // A cancelled read leaves the status as the caller set it, so onHandleIntent can
            // report the cancel. A failed read is reported as a load error.
            if (loader.isCancelled()) return playlist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // With a timestamp of 1,000 and curTime of 5,000, age is 4,000 ms. That is fresh for
            // any max age of 4,000 or more.
            long age = curTime - loader.timestamp;
            // A max age of 0 or less accepts any saved playlist. A negative age (saved timestamp
            // later than now) counts as stale. With the 1-day default of 86,400,000 ms, a file
            // saved 25 h ago is stale.
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it in
                // the shared field.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException x) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING); // general error
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before touching the file, and reports
     * the failure with the ERROR_SAVING status.
     */
    private void savePlaylist(Playlist playlist, String playlistFname) {
        if (playlist == null || playlistFname == null || "".equals(playlistFname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFname, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The saver is kept in the loader field, which is why onDestroy checks for the SAVING
        // status before cancelling it.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, playlistFname);
            setStatus(PlaylistStatus.SAVED);
            // The SAVED broadcast goes out only after save returns without an IOException.
            broadcastPlaylistSaved(playlistFname);
        }
        catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING); // general error
            broadcastError(playlistFname, null);
        }
    }

    /*package*/ static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no job has written a status yet. The in-memory UNKNOWN from the
        // constructor is never stored, so it does not count.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(SHARED_PREFS_STATUS)) {
                String status_name = sharedPrefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(status_name);
            }
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // Uses the same file name and mode as getStatus, so the static readers see what the worker
        // writes.
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus in other components sees the new
                // status before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcasts from this instance, while the preference serves getStatus in
     * other components. Both must change together, or broadcasts and queries would disagree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREFS_STATUS, status);
    }

    /*package*/ static boolean isRunning(ContextWrapper ctx) {
        // EXPANDING counts as loading here and as saving in isSaving, since an expand may save its
        // result afterwards.
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isExpanding(ContextWrapper ctx) {
        // This is true only during the expand step itself. The save that may follow reports
        // SAVING.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // This is true while a save is under way or while an expand that may lead to a save is
        // running.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A local broadcaster only reaches receivers in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Tells receivers which file was written. It carries no playlist id.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either argument may be null, and a null argument is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so setStatus has to be called before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent carries no action, so there is nothing to do.
        if (workIntent == null) return;
        String action = workIntent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written first, so isRunning reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            String playlistFname = workIntent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day are treated as stale.
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing filename fails at once, before a loader is created.
            if (playlistFname == null || "".equals(playlistFname)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFname, null);
                return;
            }
            Playlist temp = loadPlaylist(playlistFname, maxAgeMillisecs);
            // Checked after the load, since a cancel can arrive from onStartCommand while the file
            // is being read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFname, null);
                return;
            }
            else if (temp != null) {
                // Only a fresh playlist replaces the shared one. A stale or missing file leaves
                // the previous playlist in place.
                setPlaylist(temp);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFname);
                intent.putExtra(EXTRA_PLAYLIST_ID, temp.id);
                broadcaster.sendBroadcast(intent);
            }
            else {
                // Covers every case where loadPlaylist returned null without a cancel.
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, playlistFname);
                broadcaster.sendBroadcast(intent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // An expand can only work on a playlist that an earlier load or expand left in the
            // shared field.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist shared = getPlaylist();
            if (shared == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Taken before the shared playlist is replaced, so error broadcasts name the playlist
            // being expanded.
            String playlistId = shared.id;

            // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            int files_res_id = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist rejects it and broadcasts
            // ERROR_SAVING.
            boolean saveAfterExpand = (! "".equals(filename)) &&
                    workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist temp = null;
            // A cancel that arrived before this intent was taken up skips the expansion entirely,
            // so temp stays null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, shared.id);
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the shared playlist's id and title and copies its
                    // other header fields, so the expanded playlist keeps the same identity.
                    expander = new Playlist.PlaylistExpander(shared.id, shared.title);
                    if (expander != null) {
                        String files[], titles[], descriptions[], trackTypes[];
                        files = res.getStringArray(files_res_id);
                        titles = res.getStringArray(titles_res_id);
                        descriptions = res.getStringArray(descriptions_res_id);
                        trackTypes = res.getStringArray(track_types_res_id);
                        expander.subtitle = shared.subtitle;
                        expander.imageUrl = shared.imageUrl;
                        expander.description = shared.description;
                        expander.category = shared.category;
                        // expand fills in tracks from the four parallel string arrays, and build
                        // turns the expander into the new playlist.
                        temp = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that came in while expand was running takes precedence over any playlist it
            // produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (temp != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the playlist from before expansion. The shared playlist
                // is replaced only afterwards.
                AudioService.onPlaylistExpanded(shared);
                setPlaylist(temp);
                if (temp != null) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PLAYLIST_ID, temp.id);
                    broadcaster.sendBroadcast(intent);
                }
                // A save here moves the status on from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING, so the status left behind is the save's.
                if (saveAfterExpand) savePlaylist(temp, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success. If no playlist is shared yet, it turns
            // the status into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // A cancel must be handled here on the main thread, because onHandleIntent handles intents
        // one at a time and would only see it after the current load or expand has finished. The
        // intent is still passed on to super, so it reaches onHandleIntent later and is ignored
        // there.
        if (workIntent != null && ACTION_CANCEL.equals(workIntent.getAction())) {
            cancelled = true;
            // Setting the state directly stops the reader mid-read. loadPlaylist then returns
            // null, and onHandleIntent reports CANCELLED_LOADING.
            if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // Asks the service to stop instead of waiting for the worker to finish the cancelled
            // job.
            stopSelf();
        }
        return super.onStartCommand(workIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while saving, so a destroy does not cut off a file write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // An expander that is still running or waiting is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*package*/ static void setPlaylist(Playlist playlist) {
        // This replaces the reference that every instance and getPlaylist see.
        sharedPlaylist = playlist;
    }

    public static String getActionPrefix() {
        // The trailing dot lets suffixes be appended directly. SHARED_PREFS strips it off again.
        return "teldedor.radioafrique.Podcast25174.PlaylistManager.";
    }


}
