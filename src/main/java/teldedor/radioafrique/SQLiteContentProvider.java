package teldedor.radioafrique;

import android.content.ContentProvider;

/**
 * Base class for a {@link android.content.ContentProvider} backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Each thread sees its own flag, which starts as null, not false.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
