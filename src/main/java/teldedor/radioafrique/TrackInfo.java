/*
 * Holds parsed server counters and a title, with one shared instance meaning no data.
 */
package teldedor.radioafrique;

/**
 * The status of a live stream's server, as its SHOUTcast /7.html page gives it. empty() stands for
 * "no information" and is compared by reference.
 */
public class TrackInfo {

  /**
   * Every empty() call returns this one object, so writing to its public fields would change it
   * for all callers.
   */
  private static final TrackInfo EMPTY = new TrackInfo();

  public int currentListeners;
  /** The stream status: 1 while the source is on air, 0 when not. */
  public int online;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  String streamTitle = "";

  public static TrackInfo empty() {
    return EMPTY;
  }

  public String getStreamTitle() {
    // A null title reads as an empty string.
    return streamTitle == null ? "" : streamTitle;
  }
}
