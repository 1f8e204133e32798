/*
 * The work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * extras and maps the type to a shared folder and a label. It then either reports a refusal, or
 * calls copyToMediaStore and sets the result as the default. copyToMediaStore opens the source
 * through open, streams it with copy and returns the media store row that becomes the default.
 * Every path ends in exactly one report call, which both broadcasts and shows a toast.
 */
package teldedor.radioafrique;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RingtoneManager type 1,
 * 2 or 4): copies its audio to the shared Ringtones, Notifications or Alarms folder, registers the
 * copy with the media store and makes it the default. It reports with a RINGTONE_SET or ERROR
 * broadcast and a toast. A live stream is refused.
 */
public class SetRingtoneService extends IntentService {

  /**
   * All extras and broadcast actions share this prefix; for example, PREFIX + "AUDIO_ITEM" names
   * the track extra.
   */
  private static final String PREFIX = "teldedor.radioafrique.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without the extra, the type defaults to the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    // Any other type leaves directory null. Type 7, for example, gets null here, and the check
    // below turns that into the generic failure.
    String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
    // The label falls through to the alarm text for every type that is neither ringtone nor
    // notification, so type 7 is reported with the alarm label.
    int label = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
        : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound;
    if (item == null || directory == null) {
      report(false, getString(R.string.unable_to_set_sound, getString(label)));
    } else if (item.isStream()) {
      report(false, getString(R.string.unable_to_set_live_stream, getString(label)));
    } else {
      try {
        // The default is set only after the copy has been fully written and its row returned.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, directory, type));
        report(true, getString(R.string.sound_set, getString(label)));
      } catch (IOException | RuntimeException e) {
        report(false, getString(R.string.unable_to_set_sound, getString(label)));
      }
    }
  }

  private Uri copyToMediaStore(AudioItem item, String folder, String directory, int type) throws IOException {
    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name == null)
      name = "sound";
    // "b.mp3" gives the extension "mp3" and so "audio/mpeg". When no type is found, the fallback
    // below uses the same type.
    String mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC is false
    // so the copy is not marked as music.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    // Try-with-resources closes the source stream on every return and exception path.
    try (InputStream in = open(item, folder)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Shared storage is written through the media store.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // On Android 10 and later, the row is created first with RELATIVE_PATH naming the folder.
        // The bytes are then written through the row's URI, so no file path is used.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
          copy(in, out);
        }
        return uri;
      }
      // Before Android 10, the file is written directly, which needs mounted external storage.
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        throw new IOException("no external storage");
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      File file = new File(dir, name);
      // mkdirs is tried only when the folder is missing; if it fails, the method stops before
      // anything is written.
      if (!dir.isDirectory() && !dir.mkdirs())
        throw new IOException("can't create " + dir);
      // Deleting any row that already points at this path stops a repeated setting of the same
      // track from leaving two rows for one file. The file itself is then overwritten.
      getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
      try (OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      // DATA is set only after the copy, so the registered row points at a complete file.
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null)
        throw new IOException("can't register " + file);
      return uri;
    }
  }

  /** A bundled track opens from assets/<folder>/<uri>, a remote one over the network. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    // Remote tracks are read straight over the network.
    if (item.isRemote())
      return new URL(item.uri).openStream();
    // A local URI that starts with "/" is an absolute path and becomes a file URI; anything else,
    // such as a content URI, is parsed as given.
    if (item.isLocal())
      return getContentResolver().openInputStream(
          item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
    // Otherwise the track is an asset: folder "Audio35435" with uri "chime.wav" opens
    // "Audio35435/chime.wav", while a null or empty folder opens the uri alone.
    return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Copies until read returns -1. Neither stream is closed here; the callers' try blocks close
    // them.
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; )
      out.write(buffer, 0, n);
  }

  private void report(boolean success, final String message) {
    // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to match
    // it.
    Intent intent = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    // onHandleIntent runs off the main thread, so the toast is posted to the main looper. The
    // application context outlives the service, which may stop once the intent is handled.
    new Handler(Looper.getMainLooper()).post(
        () -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
  }
}
