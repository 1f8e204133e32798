package teldedor.radioafrique;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

  /** The names are stored with the playlists; they stay as they are spelled. */
  public enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
  }

  /** A playlist manager loaded a playlist from its file. */
  static void onPlaylistLoaded(Playlist playlist) {
  }

  /** A playlist manager expanded this playlist. */
  static void onPlaylistExpanded(Playlist playlist) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
