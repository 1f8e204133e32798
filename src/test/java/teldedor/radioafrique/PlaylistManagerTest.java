/*
 * Drives Podcast25174_PlaylistManager by calling onHandleIntent on the test thread, then checks
 * the local broadcasts it sends and the playlist it holds statically. setUp registers one receiver
 * that records every broadcast under the manager's prefix. last() lets the main looper deliver
 * what is pending before it picks the latest broadcast of a kind. Playlists pass between the test
 * and the manager through the static setPlaylist/getPlaylist pair. LOAD and EXPAND name the same
 * file, so an expand that saves can be followed by a load that reads that file back.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Action and broadcast names are built from this prefix, while extras use EXTRA; the two strings
   * differ in their middle, so neither can be swapped for the other.
   */
  private static final String PREFIX = "teldedor.radioafrique.Podcast25174.PlaylistManager.";
  private static final String EXTRA = "teldedor.radioafrique.PlaylistManager.extra.";
  private static final String FILE = "Podcast25174_playlist.json";

  /**
   * Filled by the receiver in setUp, in delivery order; last() searches it from the end, and one
   * test clears it to forget earlier results.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private Application app;
  private Podcast25174_PlaylistManager manager;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // All five outcomes are captured, so a test can assert on any of them and last() can list
    // everything received when the expected one is missing.
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
      filter.addAction(PREFIX + "broadcast." + b);
    // An intent matches a filter only if the filter holds every category the intent carries, so
    // adding the default category lets broadcasts that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // The service is created but never started; tests call onHandleIntent themselves, so each LOAD
    // or EXPAND has finished when the call returns.
    manager = Robolectric.buildService(Podcast25174_PlaylistManager.class).create().get();
  }

  private Intent load(long maxAge) {
    // The max age goes in as a long extra; the tests use 86400000 (one day in milliseconds) and 0,
    // which the stale-file test shows lifts the age limit.
    return new Intent(PREFIX + "action.LOAD", null, app, Podcast25174_PlaylistManager.class)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /** The EXPAND the screen sends, after it hands its seed playlist to the manager. */
  private Intent expand(int filesResId) {
    Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
    seed.id = "Podcast25174/podcast_playlist_9";
    seed.source = Playlist.PlaylistSource.MANUAL;
    // The EXPAND intent carries only resource ids and a file name, so the seed playlist with its
    // id and MANUAL source is handed over through the static setter first.
    Podcast25174_PlaylistManager.setPlaylist(seed.build());
    return new Intent(PREFIX + "action.EXPAND", null, app, Podcast25174_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", filesResId)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25174_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25174_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast25174_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent last(String broadcast) {
    // LocalBroadcastManager delivers sendBroadcast calls through the main looper, so the looper is
    // idled first; without it, broadcasts sent during onHandleIntent would not yet be in the list.
    shadowOf(Looper.getMainLooper()).idle();
    // Walking backwards returns the newest match, so a test that runs several loads sees the
    // outcome of its last one.
    for (int i = broadcasts.size() - 1; i >= 0; i--)
      if (broadcasts.get(i).getAction().equals(PREFIX + "broadcast." + broadcast))
        return broadcasts.get(i);
    throw new AssertionError("no " + broadcast + " in " + broadcasts);
  }

  @Test
  public void loadOfAMissingFileIsNotFound() {
    // No earlier save has happened in this test, so the file is absent and the manager must report
    // NOT_FOUND in the STATUS extra.
    manager.onHandleIntent(load(86400000L));
    assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandReadsTheFeedSavesItAndALaterLoadReadsItBack() throws Exception {
    // The expanded items are expected to point at localhost:8765, as the URI check below shows, so
    // the host is started before the feed is read.
    TestHost.start();
    manager.onHandleIntent(expand(R.array.Podcast25174_track_files));
    assertNotNull(last("PLAYLIST_EXPANDED"));
    assertNotNull(last("PLAYLIST_SAVED"));
    Playlist expanded = Podcast25174_PlaylistManager.getPlaylist();
    // The playlist takes its title from the feed, and the items follow in feed order, with the
    // fourth title coming after the feed's episodes.
    assertEquals("Morning Talk", expanded.title);
    assertEquals("Young Musicians of Dakar", expanded.getItem(0).title);
    assertEquals("Fishermen of the Coast", expanded.getItem(1).title);
    assertEquals("Market Day in Bamako", expanded.getItem(2).title);
    assertEquals("http://localhost:8765/episodes/podcast25174-1.wav", expanded.getUri(2));
    // The third item's duration reads as 2, the value the expand yields for this episode; it is
    // checked next to its URI so both come from the same entry.
    assertEquals(2, expanded.getItem(2).duration);
    assertEquals("Evening Theme", expanded.getItem(3).title);

    // Clearing the static playlist makes sure the getPlaylist below returns what LOAD read from
    // the file, not the expanded playlist still held.
    Podcast25174_PlaylistManager.setPlaylist(null);
    manager.onHandleIntent(load(86400000L));
    assertNotNull(last("PLAYLIST_LOADED"));
    Playlist loaded = Podcast25174_PlaylistManager.getPlaylist();
    // Load must give back as many items as were saved, each with the same URI and date, so the
    // file keeps both fields for every item.
    assertEquals(expanded.size(), loaded.size());
    for (int i = 0; i < loaded.size(); i++) {
      assertEquals(expanded.getUri(i), loaded.getUri(i));
      assertEquals(expanded.getItem(i).date, loaded.getItem(i).date);
    }
    // The loaded folder equals the part of the seed id before the slash.
    assertEquals("Podcast25174", loaded.folder);
  }

  @Test
  public void anEpisodeWithoutAnAudioUrlIsLeftOut() throws Exception {
    // Two items: the first has an enclosure with a type but no url, the second a url but no type,
    // so only the second can become a track.
    byte[] feed = ("<rss><channel><title>T</title><item><title>Notes</title><enclosure type=\"audio/wav\"/></item>"
        + "<item><title>Heard</title><enclosure url=\"http://127.0.0.1/e.wav\"/></item></channel></rss>").getBytes("UTF-8");
    // Port 0 lets the system pick a free port, which the URL below reads back from the server
    // address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/feed.xml", ex -> {
      // The body length is sent up front and the exchange is closed after writing, so the reader
      // gets a complete response of known size.
      ex.sendResponseHeaders(200, feed.length);
      ex.getResponseBody().write(feed);
      ex.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
      // The expander is fed one source of type "feed" with an empty description; the result must
      // hold the one item that has an audio URL.
      Playlist p = new Playlist.PlaylistExpander("Podcast25174/p", "t")
          .expand(new String[] {url}, new String[] {"T"}, new String[] {""}, new String[] {"feed"}).build();
      assertEquals(1, p.size());
      assertEquals("Heard", p.getItem(0).title);
    } finally {
      // Stopping with a delay of 0 frees the port at once, even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void anOldFileIsStaleAndABadOneFailsTheLoad() throws Exception {
    // An empty playlist is saved first so that a real file exists whose timestamp can be
    // rewritten.
    new Playlist.PlaylistFile(new Playlist()).save(app, FILE);
    File file = app.getFileStreamPath(FILE);
    String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    // Rewriting the saved timestamp to 1000 puts it far behind the clock, so against the one-day
    // age limit the manager must report STALE.
    java.nio.file.Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
    manager.onHandleIntent(load(86400000L));
    assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // With no age limit the old file is fresh.
    manager.onHandleIntent(load(0L));
    assertNotNull(last("PLAYLIST_LOADED"));

    java.nio.file.Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
    // Clearing the list keeps last() from finding the earlier STALE broadcast if the bad file
    // produced no PLAYLIST_NOT_LOADED of its own.
    broadcasts.clear();
    manager.onHandleIntent(load(0L));
    // Text that is not JSON makes the load fail with ERROR_LOADING rather than NOT_FOUND or STALE.
    assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsARunningExpand() throws Exception {
    TestHost.start();
    // The live mount stands in for a feed that keeps sending: the read runs until cancelled.
    Thread job = new Thread(() -> manager.onHandleIntent(expand(R.array.Audio181143_track_files)));
    // The expand runs on its own thread so the test thread stays free to send the cancel while the
    // read is still going.
    job.start();
    // The pause gives the job thread time to get into the feed read before the cancel arrives.
    Thread.sleep(1500);
    // CANCEL goes through onStartCommand on the test thread, with flags 0 and start id 2, while
    // the job thread is still inside onHandleIntent.
    manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Podcast25174_PlaylistManager.class), 0, 2);
    job.join(5000);
    // Waiting up to 5 seconds for the job and then requiring it dead shows that the cancel ended a
    // read that would otherwise run on.
    assertEquals(false, job.isAlive());
    assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
  }
}
