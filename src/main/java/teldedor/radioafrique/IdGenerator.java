/*
 * An atomic counter gives each caller a distinct value, even across threads. Masking the clock to
 * 28 bits keeps the seed positive and leaves room to count up.
 */
package teldedor.radioafrique;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. Seeded from the clock, so a restart does not reuse them. */
final class IdGenerator {

  private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xfffffff));

  private IdGenerator() {
  }

  static int next() {
    return NEXT.incrementAndGet();
  }
}
