/*
 * Holds the cache record for one URI and the states it moves through, each state carrying a string
 * resource for its label on screen. The record is a set of plain mutable package fields, and copy
 * returns a separate record with the same four values, so one can be changed without touching the
 * other.
 */
package teldedor.radioafrique;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a source URI, its local file and whether that file
 * is completely downloaded. progress is the saved playback position in ms, -1 when there is none.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Resolves the label through the given Context, so the text follows that context's locale.
         */
        public String getLabel(Context context) {
            return context.getString(this.labelId);
        }
    }

    boolean complete;
    String fileName = "";
    CacheState state = CacheState.NONE;
    int progress = -1;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = this.complete;
        item.fileName = this.fileName;
        item.state = this.state;
        item.progress = this.progress;
        return item;
    }
}
