/*
 * Only onTrackInfo is abstract, so a lambda can serve as the callback.
 */
package teldedor.radioafrique;

/** Receives the result of a TrackInfoTask on the main thread. */
public interface TrackInfoCallback {

  void onTrackInfo(TrackInfo info);

  /** False once the screen no longer waits for this lookup; its result is then dropped. */
  default boolean stillValid() {
    return true;
  }

  /** The lookup failed; by default the track is shown without server information. */
  default void postError() {
    onTrackInfo(TrackInfo.empty());
  }
}
