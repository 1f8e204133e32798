/*
 * Guards StandInHost.start with a static flag under the class lock, so the server starts at most
 * once per JVM.
 */
package teldedor.radioafrique;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import standin.StandInHost;

/**
 * Starts the stand-in host once, on the port the app's track arrays name, unless it already runs.
 * While another process holds the port, each start tries again, so the tests take the port over
 * once that process is gone.
 */
final class TestHost {

  private static boolean started;

  private TestHost() {
  }

  static synchronized void start() throws IOException {
    if (started)
      return;
    try {
      StandInHost.start(8765, Paths.get("stubs/host/data"));
      // Set only after a successful bind, so a BindException leaves it false.
      started = true;
    } catch (BindException e) {
      // the README's host, or another test run's, is serving on that port
    }
  }
}
