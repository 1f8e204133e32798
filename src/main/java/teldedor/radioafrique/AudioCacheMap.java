/*
 * Keeps per-URI download state (file path, completeness, status and progress) in an access-ordered
 * LinkedHashMap bounded by a capacity, and persists it in a small binary format through
 * AtomicFile. Each lookup through get moves an entry to the young end, so both the order written
 * to disk and the choice of which file to delete on overflow follow recent use. Status changes go
 * to statusListener and deleted files to evictionListener; both are called on the caller's thread
 * while this map's lock is held.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import teldedor.radioafrique.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, keyed by source URI, in least-recently-used order. Past its capacity the
 * eldest entry is dropped and its file deleted. Setters create missing entries; every state change
 * is told to statusListener. All methods are synchronized: the screens' sync tasks and the loader,
 * saver and updater reach the map from their own threads.
 *
 * File format (read by the loader and updater, written by the saver and updater): int FORMAT, int
 * count, then per entry in LRU order UTF key, UTF file path, boolean complete, UTF state name and
 * int progress.
 */
public class AudioCacheMap
{
    interface EvictionListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, removeEldestEntry removes every put again at once, so EMPTY stays empty
     * whatever is set on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int FORMAT = 1;

    /** Set by AudioCacheService; the media files go to its external files dir "audio". */
    static Context context;

    StatusListener statusListener;
    EvictionListener evictionListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, EvictionListener listener) {
        this.evictionListener = listener;
        // The third argument, true, orders entries by access rather than by insertion; 16 and 0.75
        // are the usual initial size and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put and removes at most the eldest entry. Example: with capacity
                // 2 and entries a and b, putting c makes the size 3, so a is removed and its file
                // deleted if it exists. An entry with an empty path or a missing file is dropped
                // without calling the listener.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (evictionListener != null) {
                        evictionListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create used by all the setters; a new key lands at the young end and may push the
     * eldest entry out.
     */
    private CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheState state) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, state);
        }
    }

    /** Copies the entries of other into this map; other wins where both hold a key. */
    void mergeFrom(AudioCacheMap other) {
        // The two locks are taken one after the other, never together, so two maps merging into
        // each other cannot each wait for the other's lock. Putting a key that already exists
        // replaces its item and moves it to the young end.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                this.items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    synchronized boolean hasEntry(String key) {
        return this.items.containsKey(key);
    }

    synchronized boolean isFileCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.complete && item.fileName.length() > 0;
    }

    /** Takes a key, or a CacheItem.fileName, which is already the path. */
    synchronized String getFilePath(String key) {
        CacheItem item = this.items.get(key);
        // Example: an unknown key, such as a file path, comes back unchanged.
        return (item != null) ? item.fileName : key;
    }

    synchronized void setFilePath(String key, String path) {
        item(key).fileName = path;
    }

    /** The download target for key: its hash with the URL's extension, in the cache directory. */
    String getTempPath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key ending in ".mp3" whose hashCode is 255 gives "ff.mp3". A negative hash
        // gives eight hex digits, and a URL with no extension gets no dot.
        String name = Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    synchronized String getCacheKey(String path) {
        // A linear scan. When several entries share a path, the first in the current order wins;
        // no match gives "".
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    String getCacheDirectory() {
        // Gives "" when no context is set or when external storage is not available.
        File dir = (context != null) ? context.getExternalFilesDir("audio") : null;
        return (dir != null) ? dir.getPath() : "";
    }

    /** A copy of the entry, or an empty item for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized int getProgress(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressStatus(String key, int progress, CacheState state) {
        CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        statusChanged(key, state);
    }

    synchronized CacheState getStatus(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.state : CacheState.NONE;
    }

    synchronized void setStatus(String key, CacheState state) {
        item(key).state = state;
        statusChanged(key, state);
    }

    synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    static AudioCacheMap read(File file) throws IOException {
        // Entries are put straight into the bounded map in file order. A file holding more entries
        // than defaultCapacity therefore loses its eldest entries here and their files are
        // deleted, with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            if (in.readInt() != FORMAT) {
                throw new IOException("Unknown cache file format: " + file);
            }
            // A count of 0 or less reads no entries; a file cut short ends in an EOFException,
            // which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.complete = in.readBoolean();
                String state = in.readUTF();
                item.progress = in.readInt();
                // An unknown state name leaves the state that a new CacheItem starts with.
                for (CacheState s : CacheState.values()) {
                    if (s.name().equals(state)) {
                        item.state = s;
                    }
                }
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    synchronized void write(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(FORMAT);
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.complete);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
            // The buffer must be flushed before finishWrite, which closes the underlying stream
            // and would otherwise lose the buffered bytes.
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial file and leaves the previous one in place; the error
            // is rethrown for the caller to report.
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
