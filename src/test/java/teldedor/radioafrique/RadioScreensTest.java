/*
 * Runs every test once for each screen in screens(). setUp resets LocalBroadcastManager, opens the
 * launcher and picks the screen, then binds to AudioService with the START action the screens use,
 * so tests hold both the Activity and the service object. The helpers press views, menu items and
 * dialog buttons, then run the app through AppHost. until() polls until the service state and the
 * screen's texts agree. The host, screen, audio and broadcasts fields are shared by helpers and
 * tests. The MediaPlayer shadow and storage state are set before the app starts, so its first
 * players already see them.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The four radio screens, each opened through the launcher as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {

  /**
   * Row 0 of every screen is this live stream: picking Play on row 0 makes it the current item,
   * and sharing row 0 ends with this address.
   */
  private static final String LIVE = "http://localhost:8765/live";
  /**
   * Prefix of the cache service's broadcast actions; the receiver in setUp listens for the
   * DOWNLOADED and DELETED ones.
   */
  private static final String CACHE = "teldedor.radioafrique.AudioCache.broadcast.";

  /** Title, the title of its second track (a file) and that file's URL (null: an asset). */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // Each row is one run, and its three values reach the constructor in this order; {0} puts the
    // screen's title in each test's name. A null URL sends the download and share tests down their
    // asset branches.
    return Arrays.asList(new Object[][] {
        {"Radio Afrique Live", "Morning Jingle", "http://localhost:8765/files/track1.wav"},
        {"Station Sounds", "Station Chime", null},
        {"Evening Radio", "Evening Theme", "http://localhost:8765/files/track2.wav"},
        {"Morning Radio", "Morning Jingle", "http://localhost:8765/files/track1.wav"}});
  }

  private final String title;
  private final String fileTitle;
  private final String fileUrl;
  /**
   * Cache broadcasts in arrival order. JUnit builds a new instance for each test, so the list
   * starts empty and its size counts the cache actions that have finished.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private AppHost host;
  private Activity screen;
  /**
   * Set only inside onServiceConnected, so it stays null until the connection is delivered;
   * setUp's host.run(0) lets that happen before any test reads it.
   */
  private AudioService audio;

  public RadioScreensTest(String title, String fileTitle, String fileUrl) {
    this.title = title;
    this.fileTitle = fileTitle;
    this.fileUrl = fileUrl;
  }

  @Before
  public void setUp() throws Exception {
    // Every data source reports a 60000 ms duration and no preparation delay, which is why the
    // tests expect 1:00 as the total time and 60000 as the seek bar maximum.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Drops any LocalBroadcastManager that an earlier test in this JVM left, so the receiver below
    // and the app's own receivers meet on one new instance.
    dropLocalBroadcasts();
    host = new AppHost();
    IntentFilter filter = new IntentFilter(CACHE + "DOWNLOADED");
    filter.addAction(CACHE + "DELETED");
    // An intent matches only if the filter holds every category the intent carries, so adding the
    // default category lets broadcasts that carry it match; those without categories match either
    // way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the screen opens, so nothing the app sends while starting is missed.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    screen = open();
    // The service as the screens reach it: bound with START.
    host.app.bindService(new Intent("teldedor.radioafrique.audio.action.START", null, host.app, AudioService.class),
        new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service object out of the app's ServiceBinder, so tests can call
            // AudioService methods and read currentIndex directly.
            audio = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
          }
        }, Context.BIND_AUTO_CREATE);
    host.run(0);
  }

  /**
   * The app starts afresh in each test and leaves nothing behind: the receivers that its screens
   * and services register stay in LocalBroadcastManager's one instance, which is dropped.
   */
  @After
  public void dropLocalBroadcasts() throws Exception {
    // mInstance is the static field that holds LocalBroadcastManager's singleton. Setting it to
    // null makes the next getInstance build a fresh one, and the receivers held by the old one are
    // no longer reached. This runs both before and after each test.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Opens the launcher and picks this screen's title. */
  private Activity open() throws Exception {
    Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(host.app, LauncherActivity.class.getName());
    ListView list = ((LauncherActivity) host.open(launch)).getListView();
    // getItemAtPosition must return the title String itself for equals to match, and every row
    // that matches is clicked.
    for (int i = 0; i < list.getCount(); i++)
      if (title.equals(list.getItemAtPosition(i)))
        shadowOf(list).performItemClick(i);
    // openStarted gives the activity that the item click started; the title check below fails when
    // the click opened a different screen.
    Activity opened = host.openStarted();
    assertEquals(title, opened.getTitle().toString());
    return opened;
  }

  /** Runs the app until the condition holds, for at most five seconds. */
  private void until(BooleanSupplier condition) throws Exception {
    // Fifty rounds of 100 ms cap the wait at five seconds. The final assertTrue checks once more,
    // so a condition met in the last round passes, and one never met fails here instead of
    // hanging.
    for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
      host.run(100);
    assertTrue(condition.getAsBoolean());
  }

  private View row(int index) {
    // A RecyclerView creates its row views only during layout, so each call measures and lays out
    // the list at 480×800 to match the adapter's current state. getChildAt counts attached
    // children, so index equals the track position only while the first row is at the top.
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list.getChildAt(index);
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    // Gives the app 100 ms to handle the click before the caller checks the result.
    host.run(100);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private boolean shows(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private void playRow(int index, String expectedTitle) throws Exception {
    row(index).performClick();
    // The service state and the controls' title are checked together, so this returns only once
    // the screen shows the track the service is playing.
    until(() -> audio.isPlaying() && audio.currentIndex == index && text(R.id.track_title).equals(expectedTitle));
  }

  /** The row's long-press menu item with this label, as the screen builds it. */
  private MenuItem contextItem(int index, String label) {
    // createContextMenu fills the menu through the listener the screen set on the row, so the
    // labels are exactly those the screen offers for this track.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
      if (menu.getItem(i).getTitle().toString().equals(label))
        return menu.getItem(i);
    // Fails with the missing label and row instead of returning null.
    throw new AssertionError("No \"" + label + "\" in the menu of row " + index);
  }

  /** Picks the row's long-press menu item with this label. */
  private void pick(int index, String label) throws Exception {
    // The item goes straight to onContextItemSelected, as when a user picks it, without the menu
    // being shown.
    screen.onContextItemSelected(contextItem(index, label));
    host.run(100);
  }

  /** Picks a context action by its group, as onContextItemSelected receives it. */
  private void contextAction(int group, int index) throws Exception {
    // The group picks the action and the item id carries the row index, so tests can send actions
    // that the row's own menu does not offer, such as downloading a live stream.
    screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, index, 0, "action"));
    host.run(100);
  }

  private Menu optionsMenu() {
    Menu menu = new MenuBuilder(screen);
    screen.onCreateOptionsMenu(menu);
    // onPrepareOptionsMenu runs after onCreateOptionsMenu, in the order the framework uses, so the
    // checked submenu items and hidden items such as refresh reflect the current modes.
    screen.onPrepareOptionsMenu(menu);
    return menu;
  }

  /**
   * Returns the title of the first checked item in the submenu, or null when none is checked.
   */
  private static String checked(Menu menu, int id) {
    SubMenu sub = menu.findItem(id).getSubMenu();
    for (int i = 0; i < sub.size(); i++)
      if (sub.getItem(i).isChecked())
        return sub.getItem(i).getTitle().toString();
    return null;
  }

  private int tint(int id) {
    // Works only while the icon's color filter is a PorterDuffColorFilter. Tests compare these
    // colors and take the play button's tint as the color of a mode that is on.
    return shadowOf((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
  }

  private int drawable(int id) {
    // The resource id the icon's drawable was loaded from, so icons are compared by resource
    // rather than by pixels.
    return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private String sharedText() {
    // getNextStartedActivity removes the intent it returns, so each call reads the next share the
    // screen started.
    return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  private void canWriteSettings(boolean allowed) {
    // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED makes the app
    // see no permission to change system settings.
    shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void pressOk() throws Exception {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.run(50);
  }

  private String dialogMessage() {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void tappingATrackPlaysItAndTheControlsShowItsTitleAndTimes() throws Exception {
    assertEquals("No track playing", text(R.id.track_title));
    playRow(1, fileTitle);
    // The provider's 60000 ms is 60 s, shown as 1:00; playback has only just begun, so the current
    // time reads 0:00.
    assertEquals("1:00", text(R.id.time_total));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    assertTrue(shows(R.id.pause) && !shows(R.id.play));
    assertTrue(row(1).isActivated());
  }

  @Test
  public void pausePlayNextAndPreviousDriveThePlayback() throws Exception {
    playRow(1, fileTitle);
    click(R.id.pause);
    until(() -> audio.isPaused() && shows(R.id.play) && !shows(R.id.pause));
    click(R.id.play);
    until(() -> audio.isPlaying() && shows(R.id.pause));
    click(R.id.next);
    // With these screens' tracks, next from row 1 lands on row 0, and previous goes back to row 1.
    until(() -> audio.currentIndex == 0 && audio.isPlaying() && text(R.id.track_title).equals("Radio Afrique Live"));
    click(R.id.prev);
    until(() -> audio.currentIndex == 1 && audio.isPlaying() && text(R.id.track_title).equals(fileTitle));
  }

  @Test
  public void draggingTheSeekBarSeeksTheTrack() throws Exception {
    playRow(1, fileTitle);
    SeekBar bar = screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser set to true, as a drag would; 30000 ms is 30 s,
    // shown as 0:30.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    until(() -> audio.getPosition() >= 30000 && text(R.id.time_current).equals("0:30"));
  }

  @Test
  public void shuffleAndRepeatButtonsToastSwitchTheirIconsAndAreKeptAcrossARestart() throws Exception {
    // The shuffle icon's tint while shuffle is off, kept for the check at the end; it must differ
    // from the play button's tint, which marks a mode that is on.
    int off = tint(R.id.indicator_shuffle);
    assertNotEquals(tint(R.id.play), off);
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
    // Repeat cycles from off to current track, then all tracks, then off. The first press gives
    // the repeat-one icon, the second gives ALL_TRACKS, and after the restart a third press turns
    // repeat off.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
    click(R.id.indicator_repeat);
    assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

    // The screen is finished and opened again through the launcher, so the modes checked below
    // come from the app and not from the old activity's views.
    screen.finish();
    screen = open();
    assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
    assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
    assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
    Menu menu = optionsMenu();
    assertEquals("On", checked(menu, R.id.shuffle_mode));
    assertEquals("All tracks", checked(menu, R.id.repeat_mode));
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(off, tint(R.id.indicator_repeat));
  }

  @Test
  public void theSubmenusCheckTheModesAndSetThemAndNoRefreshIsOffered() throws Exception {
    Menu menu = optionsMenu();
    assertNull(menu.findItem(R.id.refresh));
    assertEquals("Off", checked(menu, R.id.shuffle_mode));
    assertEquals("Off", checked(menu, R.id.repeat_mode));
    // clickMenuItem delivers the item to the activity as a menu pick, so each mode is set through
    // the screen's own menu handling.
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
    menu = optionsMenu();
    assertEquals("On", checked(menu, R.id.shuffle_mode));
    assertEquals("Current track", checked(menu, R.id.repeat_mode));
    assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
    assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
  }

  @Test
  public void contextActionsPlayStreamPauseRewindAndStopTheTrack() throws Exception {
    pick(0, "Play");
    until(() -> audio.isPlaying() && LIVE.equals(audio.getCurrentItem().uri));
    // Row 1 offers Play for an asset and Stream for a remote file.
    pick(1, fileUrl == null ? "Play" : "Stream");
    until(() -> audio.isPlaying() && audio.currentIndex == 1);
    contextAction(16, 0); // not the current track: nothing
    assertTrue(audio.isPlaying());
    // No until() here: the 100 ms run after each pick is expected to cover pause, rewind and stop.
    pick(1, "Pause");
    assertTrue(audio.isPaused());
    // Seeks to 30 s directly on the service, so Rewind has room to move the position back.
    audio.seekTo(30000);
    pick(1, "Rewind");
    assertTrue(audio.getPosition() < 30000);
    pick(1, "Stop");
    assertTrue(audio.isStopped());
  }

  @Test
  public void contextActionsDownloadDeleteAndDownloadThenPlayTheRemoteFile() throws Exception {
    contextAction(12, 0); // a live stream is never downloaded
    if (fileUrl == null) { // an asset is not downloaded either
      contextAction(12, 1);
      contextAction(11, 1);
      // A full second passes, so a broadcast sent late would still be counted.
      host.run(1000);
      assertEquals(0, broadcasts.size());
      assertTrue(audio.isStopped());
      return;
    }
    // Each finished cache action sends one broadcast, so the counts 1, 2 and 3 mark the end of
    // each step.
    pick(1, "Download");
    until(() -> broadcasts.size() == 1);
    pick(1, "Delete file");
    until(() -> broadcasts.size() == 2);
    pick(1, "Download and play");
    until(() -> broadcasts.size() == 3 && audio.isPlaying() && audio.currentIndex == 1);
    assertEquals(Arrays.asList(CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "DOWNLOADED"),
        Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction(), broadcasts.get(2).getAction()));
    // Every broadcast names its file by the remote URL, in the FROM_URI extra.
    for (Intent broadcast : broadcasts)
      assertEquals(fileUrl, broadcast.getStringExtra("teldedor.radioafrique.extra.FROM_URI"));

    // A download cancelled while it waits leaves no file.
    pick(1, "Delete file");
    // Download is picked without running the app, so Cancel download arrives while that download
    // is still waiting.
    screen.onContextItemSelected(contextItem(1, "Download"));
    pick(1, "Cancel download");
    AudioCacheService cache = host.running(AudioCacheService.class);
    // The status for the URL is read from the running AudioCacheService instance.
    until(() -> cache.getStatus(fileUrl) == CacheItem.CacheState.CANCELLED);
    assertFalse(cache.isFileCached(fileUrl));
  }

  @Test
  public void trackInfoShowsTheLiveStreamsStatusPage() throws Exception {
    screen.onContextItemSelected(contextItem(0, "Track info"));
    until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    String heading = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    // The heading has the form "<station> - <song>".
    assertTrue(heading, heading.startsWith("Radio Afrique Live") && heading.contains(" - "));
    String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
    assertTrue(status, status.startsWith("The stream is on air"));
    // StandInHost reports 32 as its maximum and 8000 bytes/s × 8 / 1000 = 64 as its bitrate, and
    // the status text repeats both.
    assertTrue(status, status.contains("Maximum listeners: 32") && status.endsWith("Bitrate: 64 kbps"));
    assertEquals("The live station, around the clock",
        ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
  }

  @Test
  public void setAsSoundTakesTheWriteSettingsAndStorageStepsAndRefusesALiveStream() throws Exception {
    // The app has no WRITE_SETTINGS yet, so the pick first shows the explanation dialog, and the
    // sound is set only after both the settings and the storage steps.
    canWriteSettings(false);
    screen.onContextItemSelected(contextItem(1, "Set as alarm sound"));
    assertEquals("The app needs to change your system settings to set the sound.", dialogMessage());
    pressOk();
    ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals("package:teldedor.radioafrique", settings.intent.getDataString());
    canWriteSettings(true);
    // receiveResult delivers RESULT_OK to the screen, which can write settings by then and moves
    // on to the storage permission request.
    shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // 0 is PackageManager.PERMISSION_GRANTED. The permission is granted first, so the app's own
    // check agrees with the result.
    screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {0});
    until(() -> "Alarm sound set".equals(ShadowToast.getTextOfLatestToast()));
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

    // Both steps are already done, so the ringtone is set at once.
    screen.onContextItemSelected(contextItem(1, "Set as ringtone"));
    until(() -> "Ringtone set".equals(ShadowToast.getTextOfLatestToast()));
    // Row 0 is the live stream: it is refused with a toast, and the notification sound stays
    // unset.
    screen.onContextItemSelected(contextItem(0, "Set as notification sound"));
    host.run(300);
    assertEquals("Notification sound: a live stream can't be set", ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void aStorageRequestWithARationaleAsksFirstAndADenialSetsNothing() throws Exception {
    // With a rationale due, the explanation dialog comes before any permission request.
    shadowOf(host.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    screen.onContextItemSelected(contextItem(1, "Set as notification sound"));
    assertEquals("The app needs to save the sound file to your storage.", dialogMessage());
    assertNull(shadowOf(screen).getLastRequestedPermission());
    pressOk();
    ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
    assertNotNull(storage);
    // -1 is PackageManager.PERMISSION_DENIED, after which no sound is set.
    screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {-1});
    host.run(300);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void shareSendsTheNowPlayingTrackOrThePickedOne() throws Exception {
    playRow(1, fileTitle);
    shadowOf(screen).clickMenuItem(R.id.share);
    // For a remote file the text is "Listening to <title> <url>"; an asset has no URL, so the text
    // is just "Listening to <title>".
    assertEquals("Listening to " + fileTitle + (fileUrl == null ? "" : " " + fileUrl), sharedText());
    screen.onContextItemSelected(contextItem(0, "Share"));
    // The context menu's Share uses the picked row, not the one that is playing.
    assertEquals("Listening to Radio Afrique Live " + LIVE, sharedText());
  }

  @Test
  public void stopAndGoToCurrentTrackMenuItems() throws Exception {
    playRow(1, fileTitle);
    shadowOf(screen).clickMenuItem(R.id.stop);
    until(() -> audio.isStopped() && shows(R.id.play) && text(R.id.time_current).equals("0:00"));
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // After a stop, the screen reports that there is no current track.
    assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackThatCannotPlayShowsTheErrorInTheTitle() throws Exception {
    // The provider now gives no media info for any source, so the track cannot play, and the
    // screen must report that in its title.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    row(1).performClick();
    until(() -> text(R.id.track_title).equals("Unable to play " + fileTitle));
    assertTrue(audio.isStopped() && shows(R.id.play));
  }
}
