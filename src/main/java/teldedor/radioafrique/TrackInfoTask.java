/*
 * Subclasses supply doInBackground; the base class only delivers the result, checking validity on
 * the main thread.
 */
package teldedor.radioafrique;

import android.os.AsyncTask;

/** Looks up a track's TrackInfo off the main thread and hands it to the callback. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

  private final TrackInfoCallback callback;

  protected TrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    // The check happens at delivery time, so a screen that stopped waiting during the lookup never
    // receives the stale result.
    if (callback.stillValid())
      callback.onTrackInfo(info);
  }
}
