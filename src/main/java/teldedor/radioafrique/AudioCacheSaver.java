/*
 * A foreground IntentService that persists an in-memory cache map. It looks up the map
 * AudioCacheService holds for the given file name, writes it through AudioCacheMap.write, and
 * reports the outcome as a local broadcast whose action ends in the result name and carries the
 * request's extras.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the files dir. Results: SAVED,
 * CANCELLED when no map is registered, ERROR. Started with startForegroundService, so it enters
 * the foreground at once; the notification goes when the service stops.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** On the "audio_cache" channel that AudioCacheService creates. */
    static void startForeground(Service service, int id) {
        // Shared with AudioCacheUpdater; the id gives each service its own notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before the intent is queued for the worker meets the time limit
        // that startForegroundService sets.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // write holds the map's lock, so the entries cannot change while the file is being
                // written.
                map.write(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("teldedor.radioafrique.AudioCacheSaver.broadcast." + result)
                .putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
