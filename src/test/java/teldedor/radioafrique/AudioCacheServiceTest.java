/*
 * Drives AudioCacheService against a local HTTP server that serves a full file, a stalled file and
 * a 404. Every app broadcast lands in received. await repeatedly starts the services the app
 * queued and idles the main looper until the wanted action shows up. The tests cover download,
 * persistence across a restart, delete, cancel and HTTP error, checking both broadcasts and the
 * service's status queries.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import teldedor.radioafrique.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * P, A and X build the app's action and extra names; for example, A + "action.START" is
   * "teldedor.radioafrique.AudioCache.action.START".
   */
  private static final String P = "teldedor.radioafrique.";
  private static final String A = P + "AudioCache.";
  private static final String X = P + "extra.";
  private static final byte[] BODY = new byte[100000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<Class<?>, ServiceController<? extends Service>> started = new HashMap<>();
  private final List<Intent> received = new ArrayList<>();
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With one nonzero byte, a file of the right length that holds only zeros fails the content
    // comparison.
    BODY[7] = 42;
    // Port 0 lets the system pick a free port, which url reads back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", ex -> {
      ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, BODY.length);
      ex.getResponseBody().write(BODY);
      ex.close();
    });
    server.createContext("/slow.mp3", ex -> {
      // Length 0 sends a chunked response of unknown size. The handler writes 1000 bytes, then
      // waits on release, holding the download open for up to 10 seconds.
      ex.sendResponseHeaders(200, 0);
      OutputStream out = ex.getResponseBody();
      out.write(BODY, 0, 1000);
      out.flush();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      out.write(BODY);
      ex.close();
    });
    server.createContext("/missing.mp3", ex -> {
      // -1 sends only the 404 status, with no body.
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    server.start();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
        "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED",
        "FileDownloader.broadcast.CANCELLED",
        "FileDownloader.broadcast.ERROR"}) {
      filter.addAction(P + action);
    }
    // Without this category, the filter would not match broadcasts that carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // registerCache keeps a static map that outlives a single test, so it is cleared before the
    // first start. With no cache file yet, the load then ends in FILE_NOT_FOUND.
    AudioCacheService.registerCache("audio_cache.dat", null); // a map another test left
    startCache("FILE_NOT_FOUND");
  }

  @After
  public void tearDown() {
    // Counting down first lets a stalled /slow.mp3 handler finish instead of waiting out its 10
    // seconds.
    release.countDown();
    server.stop(0);
    // Clearing again keeps this test's map out of the next test.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** As a list screen: START, bind, then select the shared cache file and wait for its load. */
  private void startCache(String loadResult) throws InterruptedException {
    controller = Robolectric.buildService(AudioCacheService.class,
        new Intent(A + "action.START", null, app, AudioCacheService.class)).create().startCommand(0, 1);
    cache = controller.get();
    cache.switchFile("audio_cache.dat");
    // await starts any services the switch queued and waits for the load's result broadcast.
    await("AudioCacheLoader.broadcast." + loadResult);
    // await searches all of received, so the load broadcast is dropped here to keep it from
    // satisfying later waits.
    received.clear();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void send(String action, String uri) {
    Intent intent = new Intent(A + "action." + action, null, app, AudioCacheService.class);
    intent.putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", false);
    cache.onStartCommand(intent, 0, 2);
  }

  /** Starts each service the app asked for; IntentServices work on their own threads. */
  @SuppressWarnings("unchecked")
  private void runServices() {
    // Each class gets one controller, built with its first intent. Later intents reuse it, so one
    // IntentService instance handles them in order.
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      try {
        Class<? extends Service> type =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = started.get(type);
        if (controller == null) {
          started.put(type, controller = Robolectric.buildService(type, intent).create());
        }
        controller.withIntent(intent).startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs services and main-thread work until the broadcast arrives. */
  private Intent await(String action) throws InterruptedException {
    // Polls for up to 10 seconds. Each pass starts queued services, idles the main looper so
    // LocalBroadcastManager delivers pending broadcasts, then scans everything received so far.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      runServices();
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (intent.getAction().equals(P + action)) {
          // A second idle runs the main-thread work that receivers posted for this broadcast
          // before the caller checks any state.
          shadowOf(Looper.getMainLooper()).idle();
          return intent;
        }
      }
      // The sleep gives the IntentService and download threads time to progress between polls.
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action);
  }

  private String download(String path) throws Exception {
    send("DOWNLOAD", url(path));
    await("AudioCache.broadcast.DOWNLOADED");
    // The path is read after DOWNLOADED, so it names the finished file.
    return cache.getFilePath(url(path));
  }

  @Test
  public void downloadCompletesIntoTheCacheAndIsKnownAfterARestart() throws Exception {
    String file = download("/a.mp3");
    CacheItem item = cache.getItem(url("/a.mp3"));
    assertTrue(item.complete);
    assertEquals(CacheState.DOWNLOADED, item.state);
    assertArrayEquals(BODY, Files.readAllBytes(new File(file).toPath()));

    // The service saves the map as it stops; a new process has no map and reads the file back.
    controller.destroy();
    await("AudioCacheSaver.broadcast.SAVED");
    // With the static map cleared, LOADED can only come from reading the saved file.
    AudioCacheService.registerCache("audio_cache.dat", null);
    startCache("LOADED");
    assertTrue(cache.isFileCached(url("/a.mp3")));
    assertEquals(CacheState.DOWNLOADED, cache.getStatus(url("/a.mp3")));
    // The restored entry keeps the same file path it had before the restart.
    assertEquals(file, cache.getFilePath(url("/a.mp3")));
    // Asked again, the cached file needs no download, and the download notification goes at once.
    send("DOWNLOAD", url("/a.mp3"));
    assertTrue(shadowOf(cache).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndItsCachedEntry() throws Exception {
    String file = download("/a.mp3");
    send("DELETE", url("/a.mp3"));
    // The DELETED broadcast names the removed URI in FROM_URI.
    assertEquals(url("/a.mp3"), await("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
    assertFalse(new File(file).exists());
    assertFalse(cache.isFileCached(url("/a.mp3")));
    // Once the entry is gone, its status reads READY, not DELETED.
    assertEquals(CacheState.READY, cache.getStatus(url("/a.mp3")));
  }

  @Test
  public void cancelReachesARunningDownload() throws Exception {
    send("DOWNLOAD", url("/slow.mp3"));
    // Polls until the download reports DOWNLOADING, which it reaches while /slow.mp3 holds back
    // the rest of its body.
    for (long end = System.currentTimeMillis() + 10000;
        cache.getStatus(url("/slow.mp3")) != CacheState.DOWNLOADING && System.currentTimeMillis() < end; ) {
      runServices();
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The cancel is made while the server still holds the response, so it lands mid-download; only
    // after that is the server released.
    cache.cancelDownload(url("/slow.mp3"));
    runServices();
    release.countDown();
    await("FileDownloader.broadcast.CANCELLED");
    assertEquals(CacheState.CANCELLED, cache.getStatus(url("/slow.mp3")));
    assertFalse(cache.isFileCached(url("/slow.mp3")));
    // Both the partial file and the entry are gone.
    assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
  }

  @Test
  public void httpErrorGivesTheErrorBroadcastAndStatus() throws Exception {
    send("DOWNLOAD", url("/missing.mp3"));
    // The downloader's own error broadcast carries the status code in its message, here 404.
    Intent error = await("FileDownloader.broadcast.ERROR");
    assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    // The screens show the message they read from the cache's own error broadcast.
    assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    // The entry is left with ERROR status and no cached file.
    assertEquals(CacheState.ERROR, cache.getStatus(url("/missing.mp3")));
    assertFalse(cache.isFileCached(url("/missing.mp3")));
  }
}
