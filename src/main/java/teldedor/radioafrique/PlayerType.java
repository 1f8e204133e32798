/*
 * Two play modes. Because the names are stored, renaming a constant stops saved values from
 * matching it.
 */
package teldedor.radioafrique;

/**
 * How an episode is played: streamed at once, or downloaded first and played from the file. The
 * names are stored under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
