package teldedor.radioafrique;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;
import standin.StandInHost;

/**
 * Starts the stand-in host once, on the port the app's track arrays name, unless another one
 * serves there; when that one has gone, the next call starts this one.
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
      started = true;
    } catch (BindException e) {
      // the README's host is already serving on that port
    }
  }
}
