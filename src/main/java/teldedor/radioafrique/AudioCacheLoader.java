/*
 * An IntentService that handles one request at a time on its worker thread. It parses the named
 * cache file into an AudioCacheMap, hands the map to AudioCacheService.registerCache, and
 * announces the outcome with a local broadcast whose action ends in the result name.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the files dir into a new map and registers it under that
 * name before LOADED; AudioCacheService then merges it. Results (FILE_NOT_FOUND, CANCELLED for no
 * name, ERROR) carry the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("teldedor.radioafrique.extra.FILENAME");
        String result = "LOADED";
        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // FileNotFoundException is an IOException, so it has to be caught first to be told
                // apart from other read errors such as an unknown format.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Receivers must list CATEGORY_DEFAULT in their filters to match. They get back the
        // request's extras, FILENAME included.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("teldedor.radioafrique.AudioCacheLoader.broadcast." + result)
                .putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
