/*
 * A TrackInfoTask over asset descriptors whose only work is to close them; its result is always
 * the empty track info.
 */
package teldedor.radioafrique;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;

/**
 * Track info of a file bundled in the assets. A file has no server status, so the result is
 * TrackInfo.empty(); the descriptors the screens opened are closed here.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

  public AssetTrackInfoTask(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    for (AssetFileDescriptor file : files) {
      // Each descriptor is closed in its own try, so one failing close does not stop the rest from
      // being closed.
      try {
        file.close();
      } catch (IOException e) {
        // nothing was read from it
      }
    }
    return TrackInfo.empty();
  }
}
