/*
 * Lists each state a playlist job can pass through, from loading and expanding to saving, with the
 * outcome of each.
 */
package teldedor.radioafrique;

/**
 * The state of a playlist manager's last job. The names are stored in shared preferences and sent
 * in broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
