/*
 * A foreground IntentService that records one finished download. It takes the map
 * AudioCacheService holds for the file name, or else reads the file, or else starts an empty map.
 * It then sets KEY's path, completeness and status, writes the map back, and sends the outcome as
 * a local broadcast ending in the result name.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import teldedor.radioafrique.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is no
 * longer current: in its registered map, else in the file, and writes the file. Results SAVED,
 * CANCELLED (no file name) and ERROR carry the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radioafrique.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("teldedor.radioafrique.extra.KEY");
        String result = "SAVED";
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(file);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error here: the first finished download creates
                        // it.
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                // Path and completeness are set before setStatus, so a status listener told
                // DOWNLOADED already sees the file as cached.
                map.setFilePath(key, intent.getStringExtra("teldedor.radioafrique.extra.PATH"));
                map.setComplete(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                map.write(file);
            } catch (IOException e) {
                // Any read or write failure, including an unknown file format, ends here; after a
                // read failure nothing is written.
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("teldedor.radioafrique.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
