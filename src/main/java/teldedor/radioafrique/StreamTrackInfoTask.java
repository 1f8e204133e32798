/*
 * Supplies the track-info lookup for files; it does no work and always yields the shared empty
 * value.
 */
package teldedor.radioafrique;

/**
 * Track info of a file played from a URL or a path. A file has no server status, so the result is
 * TrackInfo.empty() and the screens show the track's own title and description.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

  public StreamTrackInfoTask(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    return TrackInfo.empty();
  }
}
