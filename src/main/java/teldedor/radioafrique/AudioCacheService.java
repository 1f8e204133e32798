/*
 * Keeps an in-memory audio cache map, keyed by source URI, that belongs to a named cache file, and
 * runs the heavy work in other services: AudioCacheLoader loads it, AudioCacheSaver saves it,
 * FileDownloader fetches audio and AudioCacheUpdater updates maps that are not current. Requests
 * arrive as start intents or as direct calls through the binder. Results come back as local
 * broadcasts to four inner receivers, which update the map and re-broadcast AudioCache events. The
 * current map, currentFile, savingFile, loadingFile and the pending-download set are shared by all
 * these paths. A static registry lets the other services find a map by file name. A counter keeps
 * the service in the foreground until every started download has settled.
 */
package teldedor.radioafrique;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import teldedor.radioafrique.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations
{
    /**
     * Registry from cache file name to map, created lazily by registerCache and shared by every
     * instance; the saver and loader find maps here because their intents carry only the file
     * name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of showForeground calls not yet matched by releaseForeground; releaseForeground
     * clamps it so it never stays below zero.
     */
    private int foregroundCount;
    /**
     * Set on every status change and after loads or merges; isModified compares it with
     * lastSavedTime, e.g. modified at 1500 and saved at 1200 means a save is due.
     */
    private long lastModifiedTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFile, so a cancelled or
     * failed save leaves the cache counted as modified.
     */
    private long lastSavedTime;

    /**
     * Name of the cache file the current map belongs to; empty means none is selected yet, and
     * downloads pass it on as AUDIO_CACHE_FILENAME so their results can be matched back.
     */
    private String currentFile = "";
    /**
     * A load waiting for a save to finish; each saver outcome loads it and then clears it, and
     * loadFile and the loader receiver clear it once that file is loaded.
     */
    private String queuedFile = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set first, because every receiver registration below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any map is built in this method, so that maps created from here on can reach
        // the application context.
        AudioCacheMap.context = getApplicationContext();
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so it is only replaced when it is null or
        // the shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(1024, this.mapListener);
        }
        // Attached here and not in the field initializer, because statusListener is declared after
        // cache and is still null when cache is initialised.
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering it, so a receiver is never registered twice.
        if (this.downloaderReceiver == null) {
            // Receives every FileDownloader outcome; FileDownloaderReceiver ignores events for
            // URIs that belong neither to the current file nor to the current map.
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("teldedor.radioafrique.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save is in progress yet; the empty name never matches a real file name in
                // startSaver or the saver receiver.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("teldedor.radioafrique.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("teldedor.radioafrique.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // No load is in progress yet; loadFile and the loader receiver compare result
                // names against this.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("teldedor.radioafrique.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("teldedor.radioafrique.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("teldedor.radioafrique.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM only make sure the service is
        // running.
        final String action = intent.getAction();
        if (action.equals("teldedor.radioafrique.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("teldedor.radioafrique.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
            // With no FILENAME extra, the request applies to the current file, e.g. an empty extra
            // while currentFile is "main" saves "main".
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // With ONLY_IF_CHANGED false the save always runs; with it true, the save runs only if
            // the cache changed after the last save, e.g. lastModifiedTime 500 against
            // lastSavedTime 700 skips it.
            if (!intent.getBooleanExtra("teldedor.radioafrique.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveFile(filename);
            }
        } else if (action.equals("teldedor.radioafrique.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            loadFile(filename);
        } else if (action.equals("teldedor.radioafrique.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("teldedor.radioafrique.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras read as false, and a missing AUTOPLAY_INTENT reads as null,
            // which downloadFile accepts.
            downloadFile(intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI"),
                    intent.getBooleanExtra("teldedor.radioafrique.extra.OVERWRITE", false),
                    intent.getBooleanExtra("teldedor.radioafrique.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("teldedor.radioafrique.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance and call the public cache methods directly instead of
        // sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can reach the service while it
        // tears down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // savingFile has just been cleared, so this save starts even if an earlier save of the
        // same file is still running.
        saveIfModified();
        if (this.cache != null) {
            // The map may stay in the registry and be reused later, so its listeners are detached
            // to stop it calling back into this destroyed instance.
            this.cache.statusListener = null;
            this.cache.evictionListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Capacity given to maps created in selectFile; onCreate and the field initializer use the
     * same value as a literal.
     */
    final static int defaultCapacity() {
        return 1024;
    }

    /**
     * downloadFile calls this before it checks anything, so every early return there must release
     * the count again.
     */
    private void showForeground(Notification notification) {
        // Every call must be matched by one releaseForeground, in a downloader or updater receiver
        // or where downloadFile starts no download. All calls share one notification id, so a
        // later call replaces the notification.
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** The last release saves a modified cache and ends the foreground state. */
    private void releaseForeground() {
        this.foregroundCount--;
        // The check is <= and the count is reset to 0, so an extra release stays harmless: with
        // the count at 1, two releases give 0 and then -1, which is reset to 0 and again saves if
        // modified and stops the foreground state.
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            // The save runs when the last outstanding download settles, so the cache file records
            // the downloads that finished.
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * With a live instance the save is checked directly; otherwise a SAVE_CACHE start intent with
     * ONLY_IF_CHANGED is sent, and on a freshly created instance both timestamps are zero, so
     * isModified is false and no save starts.
     */
    static void requestSave(Context ctx, AudioCacheService svc) {
        if (svc != null) {
            svc.saveIfModified();
        } else {
            Intent intent = new Intent("teldedor.radioafrique.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("teldedor.radioafrique.extra.ONLY_IF_CHANGED", true);
            ctx.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the entry, and any other map replaces
     * the one already stored under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for an empty name, before any registration, or when nothing is stored under
        // the name.
        return (filename != null
                && filename.length() > 0
                && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Declared before the cache field, because Java runs field initializers in textual order and
     * the initializer of cache passes this listener. A successful deletion is reported as DELETED,
     * and a failed one as an ERROR carrying a formatted message.
     */
    private AudioCacheMap.EvictionListener mapListener = new AudioCacheMap.EvictionListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced by selectFile and mergeCache and set to null in onDestroy, which is why every
     * accessor below checks it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, this.mapListener);
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheState state)
        {
            // Every status change stamps the modification time, which makes isModified true until
            // the next successful save.
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("teldedor.radioafrique.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the state as its enum name, so they must parse it with
            // CacheState.valueOf.
            intent.putExtra("teldedor.radioafrique.extra.STATUS", state.name());
            intent.putExtra("teldedor.radioafrique.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // Also call the listener directly.
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Returns the part after the last '/', or the last '\\' if there is no '/': "dir/track.mp3"
     * gives "track.mp3", a bare "track.mp3" stays as it is, and "dir/" gives "". A null path gives
     * "". Used for the notification text.
     */
    private String getFileName(String path)
    {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        return (index >= 0) ? path.substring(index + 1) : path;
    }

    private void saveIfModified() {
        // Always saves to currentFile; startSaver ignores an empty name, so nothing is saved
        // before a file is selected.
        if (isModified()) {
            System.currentTimeMillis();
            startSaver(this.currentFile, this.cache);
        }
    }
    private void saveFile(final String file) {
        // Unlike saveIfModified, this saves even when nothing changed.
        startSaver(file, this.cache);
    }

    private boolean isModified() {
        // Strictly greater: equal timestamps count as saved.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Only one save per file name can be in flight; the name is kept in savingFile until a
        // saver receiver outcome clears it, and a repeat request for that name is dropped until
        // then.
        if (filename != null && filename.length() > 0) {
            if (cache == null || filename.equals(this.savingFile)) {
                return;
            }
            // Register the cache so that the saver can look it up.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("teldedor.radioafrique.extra.FILENAME", filename);
            this.savingFile = filename;
            // ContextCompat uses startForegroundService on Android 8 and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Merges a loaded cache with the current one and deletes its file.
    private boolean mergeCache(String filename)
    {
        // Precondition: the loader has already registered the loaded map under filename. Returns
        // false for the current file's own name or when nothing is registered, and the caller then
        // sends no LOADED broadcast.
        if (filename != null && filename.length() > 0
                && !filename.equals(this.currentFile)) {
            AudioCacheMap named = getCacheMap(filename);
            if (named != null) {
                // merge the current cache into it
                if (named != null) {
                    named.evictionListener = this.mapListener;
                    named.statusListener = this.statusListener;
                    // Items of the current map are merged into the loaded one; the identity check
                    // keeps a map from being merged into itself.
                    if (named != this.cache && this.cache != null) {
                        named.mergeFrom(this.cache);
                    }
                    // From here on the loaded map is the current map, so later status changes and
                    // saves apply to it.
                    this.cache = named;
                    // Register the merged cache under the current file name.
                    registerCache(this.currentFile, this.cache);
                }
                // delete the file (if it still exists)
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory, so
                // filename must be a bare name without a path separator.
                final String path = file.getAbsolutePath();
                if (file != null && file.exists()) {
                    // The callback ignores its result, so a failed deletion is not reported; the
                    // file is marked not found either way.
                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean b) {}
                    });
                    fd.execute(path);
                }
                // Remember that the file is gone.
                markNotFound(this, filename);
                // discard & forget this cache
                if (filename != null && filename.length() > 0
                        && cacheMaps != null) {
                    // After removal the merged map is reachable only as this.cache and under
                    // currentFile.
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    // Used for load merging caches.
    public final void mergeAndDelete(String file)
    {
        // file must be non-null. The merge itself happens later, when the loader's LOADED
        // broadcast with MERGE_AND_DELETE reaches the loader receiver and calls mergeCache.
        if (file.length() > 0) {
            // Names flagged in preferences by markNotFound are skipped, and the flag persists
            // across restarts, so they are not requested again.
            if (isNotFound(this, file)) {
                return;
            }
            if (file.equals(this.currentFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("teldedor.radioafrique.extra.FILENAME", file);
            intent.putExtra("teldedor.radioafrique.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Returns true as soon as a cached entry is accepted for deletion, even though the delete
     * itself runs asynchronously; when the stored path is empty it still returns true but leaves
     * the entry unchanged. It returns false if there is no map, the key is empty, policy forbids
     * caching or the entry is not cached.
     */
    public final boolean deleteCachedFile(final String filename)
    {
        // Check if we must delete file.
        if (this.cache != null
                && filename != null && filename.length() > 0
                && CachePolicy.isAllowed()
                && this.cache.isFileCached(filename)) {
            final String path = this.cache.getFilePath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean deleted)
                        {
                            if (deleted) {
                                // Only mark entry as not downloaded if we have deleted the file.
                                cache.setComplete(filename, false);
                                cache.setStatus(filename, CacheState.READY);
                                // Broadcast
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fd.execute(path);
                } else {
                    // Mark entry as not downloaded if the file didn't exist.
                    this.cache.setComplete(filename, false);
                    this.cache.setStatus(filename, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void switchFile(String filename) {
        // filename must be non-null; an empty name is ignored and the same name as currentFile
        // does nothing.
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    // The old map is saved before selectFile replaces this.cache, and
                    // saveCurrentCache registers it first, so the saver still finds it after the
                    // switch.
                    saveCurrentCache();
                    selectFile(filename, false);
                    return;
                }
            }
            // Reached when no file was selected yet (or there is no map), so items gathered before
            // any file was chosen are merged into an already-registered map for this name.
            selectFile(filename, true);
        }
    }

    private void selectFile(String filename, boolean merge)
    {
        // Merging only happens when a map is already registered; otherwise the current map is
        // dropped for a fresh empty one, and the loader fills the name later.
        AudioCacheMap existing = getCacheMap(filename);
        if (existing == null) {
            this.cache = new AudioCacheMap(defaultCapacity(), this.mapListener);
            this.cache.statusListener = this.statusListener;
            registerCache(filename, this.cache);
            // When the loader reports LOADED for this name, which is now currentFile, the loader
            // receiver calls selectFile again with merge and picks up whatever map is registered
            // under the name then.
            loadFile(filename);
        } else {
            existing.evictionListener = this.mapListener;
            existing.statusListener = this.statusListener;
            if (merge && this.cache != null && existing != this.cache) {
                // merge the current cache's items into the existing one.
                existing.mergeFrom(this.cache);
            }
            this.cache = existing;
        }
        // Set in both branches, so the loader receiver treats the coming LOADED result as the
        // current file's.
        this.currentFile = filename;
    }

    private void saveCurrentCache()
    {
        // Register cache before it is saved.
        registerCache(this.currentFile, this.cache);
        // saveFile ignores an empty currentFile, so this does nothing before a file is selected.
        saveFile(this.currentFile);
    }

    private void addPending(String downloadFrom) {
        // Created lazily and set back to null when it empties, so every reader checks for null via
        // isPending.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        // A set, so adding a URI that is already pending has no effect, as when both downloadFile
        // and a DOWNLOADING broadcast add it.
        this.pendingDownloads.add(downloadFrom);
    }

    final boolean isPending(String downloadFrom) {
        // False for a null URI or when nothing is pending.
        return this.pendingDownloads != null && downloadFrom != null && this.pendingDownloads.contains(downloadFrom);
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // At most one load per name is tracked; loadingFile is cleared by the loader receiver,
            // and starting another name replaces it, so CANCELLED, ERROR and FILE_NOT_FOUND
            // results for the earlier name are then ignored.
            if (filename.equals(this.loadingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("teldedor.radioafrique.extra.FILENAME", filename);
            // assume loader has/is started
            this.loadingFile = filename;
            startService(intent);
            // Clear queued file after loading.
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    final void broadcastDownloaded(String from, String to) {
        // Each AudioCache event goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
        // receivers in this process that registered for the action get it.
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.extra.FROM_URI", from);
        intent.putExtra("teldedor.radioafrique.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when downloadFile finds the file already on disk, with TO_PATH
     * set to the existing path.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.extra.FROM_URI", from);
        intent.putExtra("teldedor.radioafrique.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.extra.FROM_URI", from);
        intent.putExtra("teldedor.radioafrique.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so receivers cannot tie this error to a particular file.
        intent.putExtra("teldedor.radioafrique.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries a readable message together with the key or file it concerns.
        intent.putExtra("teldedor.radioafrique.extra.ERROR_MESSAGE", message);
        intent.putExtra("teldedor.radioafrique.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("teldedor.radioafrique.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("teldedor.radioafrique.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Handles the results of the cache saver service.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Outcomes are accepted only for the name in savingFile, so late results for an earlier
         * save are ignored. All three outcomes clear savingFile and then start any queued load, so
         * a queued load always waits for the save to finish.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.radioafrique.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED stamps this, so after CANCELLED or ERROR isModified stays true
                    // and the next saveIfModified tries again.
                    lastSavedTime = System.currentTimeMillis();
                    // Tell listeners that the cache was saved.
                    Intent saved = new Intent();
                    saved.setAction("teldedor.radioafrique.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("teldedor.radioafrique.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    // finish after saving
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("teldedor.radioafrique.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // finish after saving
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("teldedor.radioafrique.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Report error
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    // finish after saving
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader results and matches each download's AUDIO_CACHE_FILENAME against
     * currentFile. An event is acted on only when it belongs to the current file or its URI has an
     * entry in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("teldedor.radioafrique.extra.AUDIO_CACHE_FILENAME");
            boolean fileCurrent = (filename != null && filename.equals(currentFile));
            if ("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0
                    && (fileCurrent || cache.hasEntry(downloadFrom))) {
                    final String downloadTo = intent.getStringExtra("teldedor.radioafrique.extra.TO_PATH");
                    // Broadcast that the file is being downloaded.
                    cache.setStatus(downloadFrom, CacheState.DOWNLOADING);
                    addPending(downloadFrom);
                    Intent downloading = new Intent();
                    downloading.setAction("teldedor.radioafrique.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("teldedor.radioafrique.extra.FROM_URI", downloadFrom);
                    downloading.putExtra("teldedor.radioafrique.extra.TO_PATH", downloadTo);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("teldedor.radioafrique.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {

                    if (fileCurrent || cache.hasEntry(downloadFrom)) {
                        final String downloadTo = intent.getStringExtra("teldedor.radioafrique.extra.TO_PATH");
                        // The entry is marked complete first and the status is set after it.
                        cache.setComplete(downloadFrom, true);
                        cache.setStatus(downloadFrom, CacheState.DOWNLOADED);
                        //
                        // AutoPlay
                        //
                        if (intent.getBooleanExtra("teldedor.radioafrique.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // CanceledException means the PendingIntent's target was
                                    // cancelled; autoplay is then skipped and the download still
                                    // counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // ignore PendingIntent.CanceledException
                                } // try
                            } // endif
                        } // endif

                        // Unpend notification for the current file.
                        boolean stopFG = (fileCurrent || isPending(downloadFrom));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadFrom, downloadTo);
                        // Decrement only for downloads of the current file or pending ones.
                        if (stopFG) {
                            releaseForeground();
                        }
                    }
                    // Delegate AudioCache update to another service that runs in foreground mode.
                    if (!fileCurrent) {
                        final String downloadTo = intent.getStringExtra("teldedor.radioafrique.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && downloadFrom != null && !downloadFrom.isEmpty()
                                && downloadTo != null && !downloadTo.isEmpty()) {
                            Intent updater = new Intent("teldedor.radioafrique.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("teldedor.radioafrique.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("teldedor.radioafrique.extra.KEY", downloadFrom);
                            updater.putExtra("teldedor.radioafrique.extra.PATH", downloadTo);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {

                    if (fileCurrent || cache.hasEntry(downloadFrom)) {
                        // A missing extra reads as 0, and both byte counts are narrowed to int for
                        // setProgress.
                        long progressBytes = intent.getLongExtra("teldedor.radioafrique.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("teldedor.radioafrique.extra.TOTAL_BYTES", 0);
                        final String downloadTo = intent.getStringExtra("teldedor.radioafrique.extra.TO_PATH");
                        String name = (downloadTo != null) ? getFileName(downloadTo) : "";
                        Notification notification = getNotificationBuilder().setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {

                    if (fileCurrent || cache.hasEntry(downloadFrom)) {
                        // The status changes for any matching URI, but a foreground count is
                        // released only for the current file or a pending URI, matching the
                        // showForeground in downloadFile.
                        cache.setStatus(downloadFrom, CacheState.CANCELLED);
                        // Unpend notification for the current file.
                        if (fileCurrent || isPending(downloadFrom)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadFrom);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            } else if ("teldedor.radioafrique.FileDownloader.broadcast.ERROR".equals(action)) {
                final String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.FROM_URI");
                if (downloadFrom != null && downloadFrom.length() > 0) {

                    if (fileCurrent || cache.hasEntry(downloadFrom)) {
                        cache.setStatus(downloadFrom, CacheState.ERROR);
                        // Report error
                        String errorMessage = intent.getStringExtra("teldedor.radioafrique.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is re-broadcast without a FILE extra;
                        // otherwise the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("teldedor.radioafrique.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("teldedor.radioafrique.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        // Unpend this file and then decrement count
                        if (fileCurrent || isPending(downloadFrom)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadFrom);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE loads are folded into the current map, a
     * normal load of the current file becomes the current map, and other results only clear the
     * in-progress marker.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.radioafrique.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Verify this was the expected result
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("teldedor.radioafrique.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            // The merged map now has items that were never saved under
                            // currentFile, so it is marked modified for the next save.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Switched to loaded file
                        selectFile(filename, true);
                        // Clear queued file after it has been loaded
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Update last modified time
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // finish after loading
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("teldedor.radioafrique.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    // finish after loading
                    loadingFile = "";
                }
            } else if ("teldedor.radioafrique.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                if (intent.getBooleanExtra("teldedor.radioafrique.extra.MERGE_AND_DELETE", false)) {
                    // The flag is persistent, so mergeAndDelete skips this name from now on.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // Report error. The cache remains for when the file will be written.
                    broadcastError();
                    // finish after loading
                    loadingFile = "";
                }
            } else if ("teldedor.radioafrique.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
                // Errors from MERGE_AND_DELETE loads are dropped silently, and only the tracked
                // normal load is reported.
                if (!intent.getBooleanExtra("teldedor.radioafrique.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    // finish after loading
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads into a cache file other than the current
     * one, keyed by the KEY extra. A foreground count is released only if the URI is still in the
     * pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("teldedor.radioafrique.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Verify this was the expected result
                String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.KEY");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    String downloadTo = intent.getStringExtra("teldedor.radioafrique.extra.PATH");
                    //
                    // AutoPlay
                    //
                    if (intent.getBooleanExtra("teldedor.radioafrique.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // ignore PendingIntent.CanceledException
                            } // try
                        } // endif
                    } // endif

                    // Unpend notification for this file.
                    if (isPending(downloadFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the URI was pending; only the
                        // foreground release depends on it.
                        broadcastDownloaded(downloadFrom, downloadTo);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(downloadFrom, downloadTo);
                    }
                }
            } else if ("teldedor.radioafrique.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.KEY");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    // Unpend notification for this file.
                    if (isPending(downloadFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            } else if ("teldedor.radioafrique.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Verify this was the expected result
                String downloadFrom = intent.getStringExtra("teldedor.radioafrique.extra.KEY");
                if (downloadFrom != null && downloadFrom.length() > 0) {
                    if (isPending(downloadFrom)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFrom);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        releaseForeground();
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight; null before onCreate and "" when no save is
     * running.
     */
    private String savingFile;
    /**
     * Name of the cache file whose normal load is in flight; "" when no load is running.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reads the persistent per-file flag from the private "AudioCacheService" preferences under
     * the key "notfound_" plus the name, e.g. "notfound_cache2"; an empty name gives false. This
     * class only ever sets the flag to true.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        boolean value = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                value = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return value;
    }

    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public final int getProgress(String key) {
        // Returns -1 when there is no map, e.g. after onDestroy.
        return (this.cache != null) ? this.cache.getProgress(key) : -1;
    }
    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }
    public final void setProgressStatus(String key, int progress, CacheState state) {
        if (this.cache != null) {
            this.cache.setProgressStatus(key, progress, state);
        }
    }
    public final void setStatus(String key, CacheState state) {
        if (this.cache != null) {
            this.cache.setStatus(key, state);
        }
    }
    public final void setComplete(String key, boolean complete) {
        if (this.cache != null) {
            this.cache.setComplete(key, complete);
        }
    }
    @Override
    public final CacheState getStatus(String key) {
        // Each accessor here gives a neutral default when there is no map: NONE, "", an empty item
        // or false.
        return (this.cache != null) ? this.cache.getStatus(key) : CacheState.NONE;
    }
    public final String getCacheDirectory() {
        return (this.cache != null) ? this.cache.getCacheDirectory() : "";
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so content text set by one caller, such as a file name from
        // PROGRESS, stays until downloadFile resets it to "". The channel id matches the channel
        // created in onCreate.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false); // don't show time
        }
        return notificationBuilder;
    }
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads holding a foreground count; null rather than empty once the last one is
     * removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; used for channel creation and progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key)
    {
        return (this.cache != null) ? this.cache.getItem(key) : CacheItem.empty();
    }
    public final boolean hasEntry(String key)
    {
        return (this.cache != null) ? this.cache.hasEntry(key) : false;
    }
    public final boolean isFileCached(String key)
    {
        return (this.cache != null) ? this.cache.isFileCached(key) : false;
    }
    public final String getFilePath(String key)
    {
        return (this.cache != null) ? this.cache.getFilePath(key) : "";
    }
    public final String getCacheKey(String path)
    {
        return (this.cache != null) ? this.cache.getCacheKey(path) : "";
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The status is not changed here;
     * FileDownloader's CANCELLED broadcast sets it and releases the foreground count.
     */
    public final void cancelDownload(final String file) {
        if (this.cache != null && file != null && file.length() > 0) {
            CacheState state = this.cache.getStatus(file);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelledIntent = new Intent("teldedor.radioafrique.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelledIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", file);
                cancelledIntent.putExtra("teldedor.radioafrique.extra.TIMESTAMP", System.currentTimeMillis());
                cancelledIntent.putExtra("teldedor.radioafrique.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelledIntent);
            }
        }
    }
    public final boolean downloadFile(String file, boolean autoplay) {
        // Shorthand with no overwrite and no autoplay intent.
        return this.downloadFile(file, false, autoplay, null);
    }
    public final boolean downloadFile(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if download is already pending.
        if (isPending(file)) {
            return true;
        }

        notificationBuilder = getNotificationBuilder().setContentText("");
        // Taken before the checks so the notification is shown right away; every path that starts
        // no download releases it below.
        showForeground(notificationBuilder.build());

        if (this.cache != null && file != null && file.length() > 0) {
            // overwrite only decides whether an existing file is reused. The downloader is always
            // sent OVERWRITE false, because the file is written to a fresh temp path.
            if ((!overwrite)
                && this.cache.isFileCached(file)) {
                String path = this.cache.getFilePath(file);
                File outputFile = new File(path);
                if (outputFile != null && outputFile.exists()) {
                    // This item is good, no download required
                    this.cache.setStatus(file, CacheState.READY);
                    broadcastAlreadyInCache(file, path);
                    releaseForeground();
                    return true;
                }
            }
            // Check that file caching is allowed by policy.
            if (!CachePolicy.isAllowed()) {
                releaseForeground();
                return false;
            }
            // Trace for an uncached URI: the count goes from 0 to 1, the status becomes QUEUED and
            // the URI becomes pending; when DOWNLOADED arrives for the current file it is unpended
            // and released, the count returns to 0, and a modified cache is saved.
            this.cache.setStatus(file, CacheState.QUEUED);
            // Create the cache directory if not present.
            File dir = new File(this.cache.getCacheDirectory());
            if (dir != null) {
                dir.mkdirs();
            }
            // The entry points at the temp path before the download starts, and the same stored
            // path is passed as TO_PATH.
            String path = this.cache.getTempPath(file);
            this.cache.setFilePath(file, path);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("teldedor.radioafrique.extra.FROM_URI", file);
            downloadIntent.putExtra("teldedor.radioafrique.extra.TO_PATH", this.cache.getFilePath(file));
            downloadIntent.putExtra("teldedor.radioafrique.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY", autoplay);
            downloadIntent.putExtra("teldedor.radioafrique.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("teldedor.radioafrique.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("teldedor.radioafrique.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("teldedor.radioafrique.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("teldedor.radioafrique.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);
            // Recorded as pending so a repeat request returns early and the downloader's result
            // releases the foreground count.
            addPending(file);
            return true;
        }
        // A missing map or an empty URI starts nothing, so the count taken above is returned.
        releaseForeground();
        return false;
    }

    /**
     * Gets each status change directly after its broadcast, when it is not null.
     */
    private StatusListener listener;
    /**
     * Set in onCreate; every registration and broadcast in this service goes through it.
     */
    LocalBroadcastManager broadcastManager;
}
