/*
 * Gathers the checks the cache makes before touching files. Each check reduces to whether external
 * storage reports MEDIA_MOUNTED, so any other state, including read-only, makes all three false
 * together.
 */
package teldedor.radioafrique;

import android.os.Environment;

/**
 * Downloaded files live on external storage, so caching, queued downloads and deletes are
 * allowed only while it is mounted.
 */
final class CachePolicy
{
    private CachePolicy() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAllowed() {
        return isStorageAvailable();
    }

    static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    static boolean isQueueEnabled() {
        return isStorageAvailable();
    }
}
