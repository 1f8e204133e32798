/*
 * Stand-in for the radio station and podcast host that the app's playlists point at.
 * It serves, on localhost only:
 *   /live              the live stream (audio/wav, looped placeholder tone, about 64 kbps)
 *   /7.html            the SHOUTcast v1 status line of /live
 *   /feeds/..., /episodes/..., /files/...   plain files from the data folder
 *                      (in .xml files "${BASE}" becomes http://localhost:<port>)
 *
 * Run from the project root:  java stubs/host/standin/StandInHost.java [port]   (default 8765)
 * Tests start it in-process:   StandInHost.start(0, Paths.get("stubs/host/data"))
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInHost {

  /** Data rate of the live mount: 8 kHz mono 8-bit PCM. */
  private static final int BYTES_PER_SECOND = 8000;
  private static final int BITRATE_KBPS = BYTES_PER_SECOND * 8 / 1000;
  private static final int MAX_LISTENERS = 32;
  private static final String STATION_NAME = "Radio Afrique Live";
  /** The "current song" of the live mount; it changes every 30 seconds. */
  private static final String[] TITLES = {
    "Orchestre du Fleuve - Soleil de Minuit",
    "Awa and the Harmattan Band - Dust, Wind and Rain",
    "Les Griots du Quartier - Kora Blues"
  };
  private static final long TITLE_MILLIS = 30_000;

  private final HttpServer server;
  private final ExecutorService pool;
  private final Path dataDir;
  private final long startedAt = System.currentTimeMillis();
  /** Connected live listeners, counted per client address. */
  private final Map<String, Integer> listeners = new HashMap<>();
  private int currentListeners;
  private int peakListeners;

  private StandInHost(HttpServer server, ExecutorService pool, Path dataDir) {
    this.server = server;
    this.pool = pool;
    this.dataDir = dataDir;
  }

  /** Starts the host on localhost:port (0 picks a free port), serving files from dataDir. */
  public static StandInHost start(int port, Path dataDir) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    ExecutorService pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in-host");
      t.setDaemon(true);
      return t;
    });
    StandInHost host = new StandInHost(server, pool, dataDir.toAbsolutePath().normalize());
    server.createContext("/", host::handle);
    server.setExecutor(pool);
    server.start();
    return host;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://localhost:" + port();
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    StandInHost host = start(port, Paths.get("stubs", "host", "data"));
    System.out.println("Stand-in host on " + host.baseUrl() + " (serving " + host.dataDir + ")");
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      if (!method.equals("GET") && !method.equals("HEAD")) {
        ex.getResponseHeaders().set("Allow", "GET, HEAD");
        send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String path = ex.getRequestURI().getPath();
      if (path.equals("/live")) {
        live(ex);
      } else if (path.equals("/7.html")) {
        String body = "<html><body>" + statusLine() + "</body></html>";
        send(ex, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
      } else {
        file(ex, path);
      }
    } finally {
      ex.close();
    }
  }

  private void file(HttpExchange ex, String path) throws IOException {
    Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
    if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
      send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String name = file.getFileName().toString();
    byte[] body = Files.readAllBytes(file);
    String type = "application/octet-stream";
    if (name.endsWith(".xml")) {
      type = "application/rss+xml";
      body = new String(body, StandardCharsets.UTF_8).replace("${BASE}", baseUrl())
          .getBytes(StandardCharsets.UTF_8);
    } else if (name.endsWith(".wav")) {
      type = "audio/wav";
    } else if (name.endsWith(".png")) {
      type = "image/png";
    }
    send(ex, 200, type, body);
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
      ex.sendResponseHeaders(code, -1);
      return;
    }
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Sends the placeholder tone, looped and throttled, until the listener goes away. */
  private void live(HttpExchange ex) throws IOException {
    // The live mount loops one WAV file, whereas a SHOUTcast server relays whatever audio its
    // source sends.
    byte[] wav = Files.readAllBytes(dataDir.resolve("files/track1.wav"));
    // A canonical 44-byte header; the stream never ends, so its sizes say "unknown" (0xFFFFFFFF).
    byte[] header = Arrays.copyOf(wav, 44);
    Arrays.fill(header, 4, 8, (byte) 0xFF);
    Arrays.fill(header, 40, 44, (byte) 0xFF);
    byte[] pcm = Arrays.copyOfRange(wav, 44, wav.length);
    ex.getResponseHeaders().set("Content-Type", "audio/wav");
    ex.getResponseHeaders().set("icy-name", STATION_NAME);
    // No icy-metaint header is sent and no titles are placed in the stream, whereas a SHOUTcast
    // server inserts title metadata when the client asks for it.
    ex.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.sendResponseHeaders(200, -1);
      return;
    }
    ex.sendResponseHeaders(200, 0); // no Content-Length: chunked, endless
    String client = ex.getRemoteAddress().getAddress().getHostAddress();
    // Every listener is accepted: MAX_LISTENERS is only reported, whereas a SHOUTcast server
    // refuses listeners beyond its maximum.
    joined(client);
    try {
      OutputStream out = ex.getResponseBody();
      out.write(header);
      int chunk = BYTES_PER_SECOND / 8;
      for (int pos = 0; !Thread.currentThread().isInterrupted(); pos = (pos + chunk) % pcm.length) {
        out.write(pcm, pos, Math.min(chunk, pcm.length - pos));
        out.flush();
        Thread.sleep(1000L * chunk / BYTES_PER_SECOND);
      }
    } catch (IOException | InterruptedException gone) {
      // the listener disconnected, or the host is stopping
    } finally {
      left(client);
    }
  }

  private synchronized void joined(String client) {
    listeners.merge(client, 1, Integer::sum);
    currentListeners++;
    peakListeners = Math.max(peakListeners, currentListeners);
  }

  private synchronized void left(String client) {
    listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
    currentListeners--;
  }

  /**
   * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
   * Unique listeners are the distinct client addresses among the listeners connected now.
   */
  private synchronized String statusLine() {
    // STREAMSTATUS is fixed at 1 in this stub, whereas a SHOUTcast server reports 0 while no
    // source feeds the stream.
    return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
        + "," + BITRATE_KBPS + "," + currentTitle();
  }

  private String currentTitle() {
    long slot = (System.currentTimeMillis() - startedAt) / TITLE_MILLIS;
    return TITLES[(int) (slot % TITLES.length)];
  }
}
