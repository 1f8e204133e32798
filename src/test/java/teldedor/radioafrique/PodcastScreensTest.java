/*
 * Runs the same test set against each of the three podcast screens, given as a launcher title and
 * the class name the tap must open. setUp starts from a fresh LocalBroadcastManager and a media
 * player whose sources all last 60 seconds, then opens the list from the launcher and keeps the
 * running audio and cache services. Helpers lay out the RecyclerView so its rows exist, build
 * context menus as a long press would, and pick toolbar items only when they are shown. await()
 * and visibilities() advance the app through AppHost rather than sleeping. reopenWithSaved edits
 * the playlist file the first start wrote and opens the list again, so a test can feed in changed
 * episodes.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The three podcast screens and their episode screens, each opened as the launcher opens it, with
 * the stand-in host serving their feeds and episodes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

  /**
   * The name pattern "{1}" names each run after its screen class, the second value of each row.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Morning Talk", "Podcast25174"}, {"Sounds of the Savanna", "Podcast25176"}, {"Contes du Village", "Podcast9946"}});
  }

  private final String title;
  private final String screen;
  private AppHost host;
  private Activity list;
  private AudioService player;
  private AudioCacheService cache;

  public PodcastScreensTest(String title, String screen) {
    this.title = title;
    this.screen = screen;
  }

  @Before
  public void setUp() throws Exception {
    // A new process: the screens of earlier tests, never stopped, keep their receivers on the
    // old instance and hear nothing of this one.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    // Every source reports a 60000 ms duration and a preparation delay of 0, which gives the seek
    // test room to jump to 30000.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Code that checks whether external storage is usable sees it mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new AppHost();
    list = openList();
    // The list screen has started both services by now; the host hands back their running
    // instances so tests can ask them about playback and the cache.
    player = host.running(AudioService.class);
    cache = host.running(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    // The services keep their cache map in a static registry; the next test starts without it.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /** The launcher, then a tap on this screen's title; returns once the list has its episodes. */
  private Activity openList() throws Exception {
    // The screen is reached the way the launcher reaches it, by its MAIN/LAUNCHER intent, not by
    // starting the podcast activity directly.
    Activity launcher = host.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(host.app, LauncherActivity.class.getName()));
    ListView titles = ((LauncherActivity) launcher).getListView();
    // Every launcher entry is compared with the title, and the matching one is clicked.
    for (int i = 0; i < titles.getCount(); i++)
      if (title.equals(titles.getItemAtPosition(i)))
        shadowOf(titles).performItemClick(i);
    Activity opened = host.openStarted();
    // The started activity must be the screen class named by this parameter row.
    assertEquals(screen, opened.getClass().getSimpleName());
    // The list fills after the playlist is loaded or expanded, so the test waits until at least
    // one row is laid out.
    await(() -> rows(opened).getChildCount() > 0);
    return opened;
  }

  /** Edits the playlist file the first start saved, then starts the screen again from the launcher. */
  private void reopenWithSaved(String regex, String replacement) throws Exception {
    SharedPreferences manager = host.app.getSharedPreferences("teldedor.radioafrique." + screen + ".PlaylistManager", 0);
    // Waiting for STATUS "SAVED" makes sure the first start has written the file before it is
    // edited.
    await(() -> "SAVED".equals(manager.getString("STATUS", "")));
    Path file = new File(host.app.getFilesDir(), screen + "_playlist.json").toPath();
    String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    // replaceFirst changes only the first match, so a pattern that fits every episode alters just
    // the first one.
    Files.write(file, json.replaceFirst(regex, replacement).getBytes(StandardCharsets.UTF_8));
    list = openList();
  }

  /** Runs the app until the condition holds. */
  private void await(BooleanSupplier done) throws Exception {
    // Each pass runs the app once with host.run(0); the limit is 10 seconds of wall time, and the
    // latest toast goes into the failure message because errors surface there.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); host.run(0))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
  }

  private static RecyclerView rows(Activity activity) {
    RecyclerView rows = activity.findViewById(R.id.recycler);
    // Robolectric does not lay out views by itself; measuring and laying out at 480 by 2000 makes
    // the RecyclerView bind rows as children, which row() then reads.
    rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    rows.layout(0, 0, 480, 2000);
    return rows;
  }

  private View row(int position) {
    // Child index equals adapter position because the list is laid out from its top and never
    // scrolled.
    return rows(list).getChildAt(position);
  }

  private String rowText(int position, int id) {
    return text(row(position), id);
  }

  private AudioItem item(int position) {
    // Reads the AudioItem behind a row from the adapter, which is taken to implement ItemActions.
    return ((ItemActions) rows(list).getAdapter()).getItem(position);
  }

  private int rowCount() {
    return rows(list).getAdapter().getItemCount();
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Builds the view's context menu as Android does on a long press, and picks the item titled so. */
  private static void choose(Activity activity, View view, int titleRes) throws Exception {
    // The platform's internal ContextMenuBuilder is built by reflection, since a long press is not
    // simulated; createContextMenu then fills it as Android would.
    ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
        .getConstructor(Context.class).newInstance(activity);
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
      if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
        activity.onContextItemSelected(menu.getItem(i));
        return;
      }
    throw new AssertionError("no \"" + activity.getString(titleRes) + "\" in the context menu");
  }

  private static MenuItem option(Activity activity, int id) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  /** Picks a shown item of the screen's options menu. */
  private static void select(Activity activity, int id) {
    // Asserting visibility first makes picking a hidden menu item fail the test instead of running
    // its action.
    assertTrue(option(activity, id).isVisible());
    ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, Menu.NONE);
  }

  private static String shared(Activity activity) {
    // Sharing must start an ACTION_SEND activity; its EXTRA_TEXT is what the user would send.
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  private Activity openEpisode(int position) throws Exception {
    // The list must be the host's current screen when its row starts the episode screen.
    host.current = list;
    row(position).performClick();
    Activity episode = host.openStarted();
    assertEquals(screen + "_Episode", episode.getClass().getSimpleName());
    // The status line is filled once the screen has the download cache.
    await(() -> text(episode, R.id.status_text).length() > 0);
    return episode;
  }

  /** Opens the settings from the list's menu and picks the play mode, as its list dialog does. */
  private void choosePlayMode(String mode) throws Exception {
    host.current = list;
    // The settings are opened from the list's toolbar, so the list has to be the current screen
    // here as well.
    select(list, R.id.preferences);
    PodcastPreferences settings = (PodcastPreferences) host.openStarted();
    ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
        .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    // The listener decides whether the value is kept, as the list dialog does, so a refused value
    // leaves the mode unchanged.
    if (playMode.callChangeListener(mode))
      playMode.setValue(mode);
  }

  /** The visibilities the view takes over some 800 ms of the app's time. */
  private Set<Integer> visibilities(View view) throws Exception {
    Set<Integer> seen = new HashSet<>();
    // Sixteen runs of the app, collecting every visibility seen along the way; a set of just
    // VISIBLE means the view never blinked.
    for (int i = 0; i < 16; i++) {
      host.run(0);
      seen.add(view.getVisibility());
    }
    return seen;
  }

  private List<String> feedTitles() throws Exception {
    // The feed file is read from a path relative to the working directory, from the same data the
    // host serves.
    String feed = new String(Files.readAllBytes(Paths.get("stubs/host/data/feeds", screen + ".xml")), StandardCharsets.UTF_8);
    List<String> titles = new ArrayList<>();
    // The title must follow an opening item tag directly, which skips the channel's own title; the
    // lazy group stops at the first closing title tag.
    for (Matcher m = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed); m.find(); )
      titles.add(m.group(1));
    return titles;
  }

  @Test
  public void theListShowsTheFeedsEpisodesAndASecondStartLoadsTheSavedFile() throws Exception {
    List<String> expected = feedTitles();
    // The list shows the feed's episodes followed by the second entry of the screen's own track
    // title array.
    int titles = host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName());
    expected.add(host.app.getResources().getStringArray(titles)[1]);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < rowCount(); i++)
      shown.add(rowText(i, R.id.title_text));
    assertEquals(expected, shown);

    // The title is quoted as a JSON string and the whole pattern escaped, so only that exact value
    // in the saved file is replaced.
    reopenWithSaved(Pattern.quote("\"" + expected.get(0) + "\""), "\"Saved copy\"");
    assertEquals("Saved copy", rowText(0, R.id.title_text));
    // Only the first row comes from the edited file; the second keeps the feed title, which shows
    // the list came from the saved copy and not a new read of the feed.
    assertEquals(expected.get(1), rowText(1, R.id.title_text));
  }

  @Test
  public void refreshExpandsTheFeedAgain() throws Exception {
    String first = rowText(0, R.id.title_text);
    reopenWithSaved(Pattern.quote("\"" + first + "\""), "\"Saved copy\"");
    assertEquals("Saved copy", rowText(0, R.id.title_text));

    select(list, R.id.refresh);
    // The refresh item's action view stays expanded while the expand runs and collapses once the
    // feed has been read again.
    assertTrue(option(list, R.id.refresh).isActionViewExpanded());
    // The row goes back to the feed title, so refresh read the feed rather than the edited file,
    // and the playlist is then saved again.
    await(() -> rowText(0, R.id.title_text).equals(first));
    assertFalse(option(list, R.id.refresh).isActionViewExpanded());
    SharedPreferences manager = host.app.getSharedPreferences("teldedor.radioafrique." + screen + ".PlaylistManager", 0);
    await(() -> "SAVED".equals(manager.getString("STATUS", "")));
  }

  @Test
  public void contextMenuDownloadFetchesTheEpisodeAndItsRowShowsIt() throws Exception {
    String uri = item(1).uri;
    choose(list, row(1), R.string.audio_context_menu_download);
    await(() -> "Downloaded".equals(rowText(1, R.id.status_text)));
    assertTrue(cache.isFileCached(uri));
    // The downloaded file must hold 16044 bytes, the size the progress text later shows as 16.04
    // kB.
    assertEquals(16044, new File(cache.getFilePath(uri)).length());
    // Only row 1 was downloaded, so row 0 has no status text, and a plain download never starts
    // playback.
    assertEquals("", rowText(0, R.id.status_text));
    assertFalse(player.isPlaying());
  }

  @Test
  public void contextMenuStreamPlaysTheEpisodeFromTheHost() throws Exception {
    choose(list, row(0), R.string.audio_context_menu_stream);
    await(player::isPlaying);
    assertEquals(item(0).uri, player.getCurrentItem().uri);
    assertTrue(player.isStreaming());
    // Streaming plays from the host without leaving a file in the cache.
    assertFalse(cache.isFileCached(item(0).uri));
  }

  @Test
  public void contextMenuDownloadAndPlayPlaysTheDownloadedFile() throws Exception {
    choose(list, row(1), R.string.audio_context_menu_download_and_play);
    await(player::isPlaying);
    assertEquals(item(1).uri, player.getCurrentItem().uri);
    assertTrue(cache.isFileCached(item(1).uri));
    // Download-and-play must first cache the file and then play the local copy, not stream it.
    assertTrue(player.isPlayingLocalFile());
  }

  /**
   * A download of the endless live stream stays in the Downloading state until it is cancelled, so
   * the test can cancel it midway and check that nothing is cached.
   */
  @Test
  public void contextMenuCancelStopsARunningDownload() throws Exception {
    // The first episode now comes from the host's endless live stream, so its download runs on.
    reopenWithSaved("episodes\\\\?/[^\"]+?\\.wav", "live");
    String uri = item(0).uri;
    choose(list, row(0), R.string.audio_context_menu_download);
    await(() -> "Downloading".equals(rowText(0, R.id.status_text)));
    choose(list, row(0), R.string.audio_context_menu_cancel_download);
    await(() -> "Cancelled".equals(rowText(0, R.id.status_text)));
    assertFalse(cache.isFileCached(uri));
  }

  @Test
  public void contextMenuDeleteRemovesTheDownloadedFile() throws Exception {
    String uri = item(1).uri;
    choose(list, row(1), R.string.audio_context_menu_download);
    await(() -> cache.isFileCached(uri));
    File file = new File(cache.getFilePath(uri));
    choose(list, row(1), R.string.audio_context_menu_delete);
    // The file object is taken while it is still cached, so after the delete the test can check
    // that the file is gone from disk, not just from the cache map.
    await(() -> !cache.isFileCached(uri));
    assertFalse(file.exists());
    await(() -> "".equals(rowText(1, R.id.status_text)));
  }

  @Test
  public void listMenuSharesTheCurrentEpisode() throws Exception {
    select(list, R.id.share);
    String text = shared(list);
    // The shared text is "Listening to", the title, the date as a month name and day with the year
    // in parentheses, then the episode URI.
    assertTrue(text, text.matches("Listening to " + Pattern.quote(rowText(0, R.id.title_text))
        + " \\(\\w+ \\d+, 2024\\) " + Pattern.quote(item(0).uri)));
  }

  @Test
  public void contextMenuShareLeavesOutADateItCannotRead() throws Exception {
    // Every saved date is replaced with text that cannot be read as a date, so the share must
    // leave the date out, not pass the raw text along.
    reopenWithSaved("\"date\":\"[^\"]*\"", "\"date\":\"at dawn\"");
    choose(list, row(0), R.string.audio_context_menu_share);
    String text = shared(list);
    assertTrue(text, text.startsWith("Listening to " + rowText(0, R.id.title_text)) && text.endsWith(item(0).uri));
    assertFalse(text, text.contains("dawn"));

    // The last row comes from the screen's own arrays, not the feed, and its share text is just
    // the title and the URI.
    int last = rowCount() - 1;
    choose(list, row(last), R.string.audio_context_menu_share);
    assertEquals("Listening to " + rowText(last, R.id.title_text) + " " + item(last).uri, shared(list));
  }

  @Test
  public void listMenuGoesToTheCurrentTrackAndStops() throws Exception {
    // The third row is streamed so that the current track is not simply the first one.
    choose(list, row(2), R.string.audio_context_menu_stream);
    await(player::isPlaying);
    select(list, R.id.goto_current_track);
    Activity episode = host.openStarted();
    assertEquals(screen + "_Episode", episode.getClass().getSimpleName());
    assertEquals(rowText(2, R.id.title_text), text(episode, R.id.title_text));
    // The pause button shows only while the track plays, so the episode screen opened on the
    // playing track.
    await(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

    select(list, R.id.stop);
    await(player::isStopped);
  }

  @Test
  public void tappingAnEpisodeOpensItsScreen() throws Exception {
    Activity episode = openEpisode(1);
    assertEquals(rowText(1, R.id.title_text), text(episode, R.id.title_text));
    // The track text counts from 1, so row 1 shows as "2 of" the row count.
    assertEquals("2 of " + rowCount(), text(episode, R.id.track_text));
    assertEquals(rowText(1, R.id.date_text), text(episode, R.id.date_text));
    assertEquals(item(1).description, text(episode, R.id.description_text));
  }

  @Test
  public void theDefaultPlayModeDecidesBetweenStreamingAndDownloadingFirst() throws Exception {
    choosePlayMode("DOWNLOAD");
    openEpisode(0).findViewById(R.id.play).performClick();
    // In DOWNLOAD mode play fetches the file first; the player stays idle.
    await(() -> cache.isFileCached(item(0).uri));
    assertFalse(player.isPlaying());

    choosePlayMode("STREAM");
    openEpisode(1).findViewById(R.id.play).performClick();
    await(player::isPlaying);
    assertEquals(item(1).uri, player.getCurrentItem().uri);
    // In STREAM mode play starts at once from the host and nothing is cached.
    assertTrue(player.isStreaming());
    assertFalse(cache.isFileCached(item(1).uri));
  }

  @Test
  public void episodePlaysAndPausesAndItsTimeBlinksOnlyWhilePaused() throws Exception {
    Activity episode = openEpisode(0);
    View play = episode.findViewById(R.id.play);
    View pause = episode.findViewById(R.id.pause);
    View time = episode.findViewById(R.id.time_current);
    play.performClick();
    await(() -> pause.getVisibility() == View.VISIBLE);
    assertTrue(player.isPlaying());
    assertEquals(item(0).uri, player.getCurrentItem().uri);
    assertEquals(View.GONE, play.getVisibility());
    // While playing, the time stays visible through all sixteen runs.
    assertEquals(Collections.singleton(View.VISIBLE), visibilities(time));

    pause.performClick();
    await(() -> play.getVisibility() == View.VISIBLE);
    assertTrue(player.isPaused());
    // While paused the time blinks, so at least one run sees it INVISIBLE.
    assertTrue(visibilities(time).contains(View.INVISIBLE));
    TextView status = episode.findViewById(R.id.status_text);
    assertEquals("Paused", status.getText().toString());

    play.performClick();
    await(() -> pause.getVisibility() == View.VISIBLE);
    assertTrue(player.isPlaying());
    assertEquals(Collections.singleton(View.VISIBLE), visibilities(time));
    // Resuming puts the status back to Streaming, since this episode was never downloaded.
    assertEquals("Streaming", status.getText().toString());
  }

  @Test
  public void episodeSeekBarSeeksAndRewindGoesBackToTheStart() throws Exception {
    Activity episode = openEpisode(0);
    episode.findViewById(R.id.play).performClick();
    await(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    SeekBar bar = episode.findViewById(R.id.seekbar);
    // A drag by the user: the bar moves, and its listener hears it came from the user.
    bar.setProgress(30000);
    // setProgress alone reports the change as not from the user, so the listener is called here
    // with fromUser true, as a drag would call it.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    // A progress of 30000 ms shows as "0:30", inside the 60-second length every source reports.
    assertEquals("0:30", text(episode, R.id.time_current));
    await(() -> player.getPosition() >= 30000);

    select(episode, R.id.rewind);
    // Rewind must move both the player and the bar back below 30000.
    await(() -> player.getPosition() < 30000 && bar.getProgress() < 30000);
    assertTrue(text(episode, R.id.time_current).startsWith("0:0"));
  }

  @Test
  public void episodeDownloadShowsItsProgressText() throws Exception {
    Activity episode = openEpisode(1);
    List<String> shown = new ArrayList<>();
    IntentFilter progress = new IntentFilter("teldedor.radioafrique.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    // At each progress broadcast the receiver records the status text the screen shows at that
    // moment.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        shown.add(text(episode, R.id.status_text));
      }
    }, progress);
    select(episode, R.id.download);
    await(() -> "Downloaded".equals(text(episode, R.id.status_text)));
    // The first sampled text must read "Downloading", a kB count, and "of 16.04 kB", the
    // 16044-byte file in kilobytes.
    assertTrue(shown.toString(), shown.size() > 0 && shown.get(0).matches("Downloading [\\d.]+ kB of 16.04 kB"));
    assertTrue(cache.isFileCached(item(1).uri));
    assertFalse(option(episode, R.id.download).isVisible());
  }

  @Test
  public void episodeCancelStopsTheDownload() throws Exception {
    // The regex matches "episodes/" or, with the slash escaped, "episodes\/", then the shortest
    // run up to ".wav"; replaceFirst puts "live" in place of only the first episode's path.
    reopenWithSaved("episodes\\\\?/[^\"]+?\\.wav", "live");
    Activity episode = openEpisode(0);
    select(episode, R.id.download);
    await(() -> text(episode, R.id.status_text).startsWith("Downloading "));
    // The cancel item appears only once the download is running, and select() would fail on a
    // hidden item, so the test waits for it.
    await(() -> option(episode, R.id.cancel_download).isVisible());
    select(episode, R.id.cancel_download);
    await(() -> "Cancelled".equals(text(episode, R.id.status_text)));
    assertFalse(cache.isFileCached(item(0).uri));
    await(() -> option(episode, R.id.download).isVisible());
  }

  @Test
  public void episodeDeleteRemovesTheDownloadedFile() throws Exception {
    Activity episode = openEpisode(1);
    select(episode, R.id.download);
    // The delete item shows only after the download has finished, so the file can be checked right
    // after.
    await(() -> option(episode, R.id.delete).isVisible());
    File file = new File(cache.getFilePath(item(1).uri));
    assertTrue(file.exists());
    select(episode, R.id.delete);
    await(() -> host.app.getString(R.string.status_deleted).equals(text(episode, R.id.status_text)));
    assertFalse(file.exists());
    assertFalse(cache.isFileCached(item(1).uri));
  }

  @Test
  public void episodeShareSendsItsTitleDateAndAddress() throws Exception {
    Activity episode = openEpisode(1);
    select(episode, R.id.share);
    String text = shared(episode);
    // The episode screen shares the same text as the list: title, dated in parentheses, then the
    // URI.
    assertTrue(text, text.matches("Listening to " + Pattern.quote(rowText(1, R.id.title_text))
        + " \\(\\w+ \\d+, 2024\\) " + Pattern.quote(item(1).uri)));
  }
}
