/*
 * Exercises AudioService playback, playlist loading through a playlist manager, status-page
 * parsing, SetRingtoneService and BlinkTimer. setUp fixes the media info, records the app's local
 * broadcasts and binds AudioService as a screen would. send delivers an intent as a start command
 * and idles the main looper, so the broadcasts it caused are recorded before the next assertion.
 * extras then lists one extra from every broadcast of a given action, in order.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  /**
   * Prefixes for the app's extras, its playback broadcasts and the ringtone service's own names.
   */
  private static final String EXTRA = "teldedor.radioafrique.extra.";
  private static final String BROADCAST = "teldedor.radioafrique.broadcast.";
  private static final String RINGTONE = "teldedor.radioafrique.SetRingtoneService.";

  private final List<Intent> broadcasts = new ArrayList<>();
  private Application app;
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Every track lasts a second and prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
      filter.addAction(BROADCAST + b);
    filter.addAction(RINGTONE + "RINGTONE_SET");
    filter.addAction(RINGTONE + "ERROR");
    // The category lets the filter match the app's broadcasts, which carry CATEGORY_DEFAULT.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // A screen binds with START and reads the service from the binder.
    Intent start = new Intent("teldedor.radioafrique.audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, start).create();
    // onBind returns a ServiceBinder. The weak reference's target stays alive because the
    // controller holds the service.
    service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
  }

  /** Audio35435: a live stream, then the asset chime.wav; Audio35472: the stream, then a remote file. */
  private Playlist playlist(String screen, int files, int titles, int descriptions, int types) {
    // Builds a playlist from four parallel resource arrays taken from the screen's resources.
    return new Playlist.PlaylistExpander(screen + "/playlist", "t")
        .withResources(app, files, titles, descriptions, types).build();
  }

  private Playlist audio35435() {
    return playlist("Audio35435", R.array.Audio35435_track_files, R.array.Audio35435_track_titles,
        R.array.Audio35435_track_descriptions, R.array.Audio35435_track_types);
  }

  private void send(Intent intent) {
    // Every command uses start id 1; idling afterwards delivers the broadcasts the command caused.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void send(String action, int trackIndex) {
    // Actions that need no particular track pass -1 as the index.
    send(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
  }

  private void finishTrack() {
    // Advances 1000 ms of virtual time, the length given to every track, so the current track
    // completes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
  }

  private List<Object> extras(String broadcast, String extra) {
    List<Object> values = new ArrayList<>();
    // Values keep broadcast order, so a list assertion checks both the values and their sequence.
    for (Intent i : broadcasts)
      if (i.getAction().equals(broadcast))
        values.add(i.getExtras().get(extra));
    return values;
  }

  @Test
  public void playPauseAndPlayAgainResume() {
    Playlist p = audio35435();
    service.setPlaylist(p);
    // Track 1 is the chime asset, so it plays without a network.
    send(service.getPlayAction(), 1);
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
    assertEquals(Arrays.asList(1), extras(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
    assertEquals(Arrays.asList("Station Chime"), extras(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT"));

    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), 1);
    // The resume after the pause sends no second Preparing and no second TRACK_CHANGED, so
    // pressing play on a paused track resumes it rather than reloading it.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"),
        extras(BROADCAST + "STATE_CHANGED", EXTRA + "STATE"));
    assertEquals(Arrays.asList(1), extras(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
    // The fourth STATE_CHANGED, the resumed Playing, carries the same item instance the playlist
    // holds.
    assertSame(p.getItem(1), extras(BROADCAST + "STATE_CHANGED", EXTRA + "CURRENT_ITEM").get(3));
  }

  @Test
  public void theEndOfTheLastTrackFollowsTheRepeatMode() {
    service.setPlaylist(audio35435());
    send(service.getPlayAction(), 1);
    // Track 1 is the last of two tracks, so with the repeat mode as it starts, its end stops
    // playback.
    finishTrack();
    assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

    send(service.getNextAction(), -1); // a manual next wraps
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 1);
    finishTrack();
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    finishTrack();
    // Traced step by step: play gives 1, the manual next wraps to 0, play again gives 1, ONE_TRACK
    // replays 1 at its end, and ALL_TRACKS wraps from the last track back to 0.
    assertEquals(Arrays.asList(1, 0, 1, 1, 0), extras(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX"));
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
  }

  @Test
  public void aPlayAfterADownloadLoadsItsPlaylistFirst() throws Exception {
    Playlist saved = playlist("Audio35472", R.array.Audio35472_track_files, R.array.Audio35472_track_titles,
        R.array.Audio35472_track_descriptions, R.array.Audio35472_track_types);
    Intent play = new Intent("teldedor.radioafrique.audio.action.PLAY", null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
        .putExtra(EXTRA + "PLAYLIST_ID", saved.id).putExtra(EXTRA + "TITLE", "Morning Jingle")
        .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio35472_PlaylistManager.getActionPrefix())
        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio35472_PlaylistManager.createLoadIntent(app, "Audio35472_playlist.json"), 0));
    Audio35472_PlaylistManager manager = Robolectric.buildService(Audio35472_PlaylistManager.class).create().get();

    // No saved file yet: the manager can't load it.
    send(play);
    // The service fires the playlist load intent through the PendingIntent. The test takes that
    // intent from the started queue and runs the manager on this thread.
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    // The error message names the track from the TITLE extra.
    assertEquals(Arrays.asList("Unable to play Morning Jingle"), extras(BROADCAST + "ERROR", EXTRA + "ERROR_MESSAGE"));

    // Saving the playlist under the file name the load intent uses lets the same play request
    // succeed.
    new Playlist.PlaylistFile(saved).save(app, "Audio35472_playlist.json");
    send(play);
    manager.onHandleIntent(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    assertEquals(saved.id, service.getPlaylist().id);
    // The service now holds the loaded playlist, and its current item is track 1 of that playlist.
    assertEquals(saved.getUri(1), service.getCurrentItem().uri);
  }

  @Test
  public void aLiveStreamsTrackInfoComesFromItsStatusPage() throws Exception {
    TestHost.start();
    // Running AsyncTask work inline makes doInBackground finish inside execute; the idle then
    // delivers onPostExecute.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    TrackInfo[] result = new TrackInfo[1];
    new MediaResolver(info -> result[0] = info).execute(audio35435().getUri(0));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, result[0].online);
    assertEquals(32, result[0].maxListeners);
    assertEquals(64, result[0].bitrate);
    assertTrue(result[0].getStreamTitle().contains(" - "));

    // This case requires everything after the sixth comma to be the title, commas included.
    assertEquals("Awa - Dust, Wind and Rain",
        MediaResolver.parse("<html><body>2,1,3,32,1,64,Awa - Dust, Wind and Rain</body></html>").getStreamTitle());
    // A page without the expected numbers gives the shared empty value itself, checked by
    // identity.
    assertSame(TrackInfo.empty(), MediaResolver.parse("<html><body>Not found</body></html>"));
  }

  @Test
  public void anAssetTrackBecomesTheAlarmSoundAndALiveStreamIsRefused() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Playlist p = audio35435();
    SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // The first insert is expected to get row 1, so bytes written to that row's URI land in copy.
    shadowOf(app.getContentResolver()).registerOutputStream(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), copy);
    ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
        .putExtra(RINGTONE + "AUDIO_ITEM", p.getItem(1)).putExtra(RINGTONE + "AUDIO_FOLDER", p.folder)
        .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
    shadowOf(Looper.getMainLooper()).idle();
    ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals(Environment.DIRECTORY_ALARMS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    // The copy holds exactly as many bytes as the asset file.
    assertEquals(app.getAssets().openFd("Audio35435/chime.wav").getLength(), copy.size());
    assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString(),
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");

    ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
        .putExtra(RINGTONE + "AUDIO_ITEM", p.getItem(0)).putExtra(RINGTONE + "AUDIO_FOLDER", p.folder)
        .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
    shadowOf(Looper.getMainLooper()).idle();
    // The refused stream leaves the ringtone default unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    assertEquals("Ringtone: a live stream can't be set", ShadowToast.getTextOfLatestToast());
    // Each call sent exactly one broadcast: success first, then the refusal.
    assertEquals(Arrays.asList(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR"),
        Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
  }

  @Test
  public void blinkTimerTicksUntilStoppedAndAStartAgainRestartsIt() {
    int[] ticks = {0};
    BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
    timer.start();
    timer.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // Two starts in a row still give three ticks over the second.
    assertEquals(3, ticks[0]);
    timer.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // After stop, no further ticks arrive.
    assertEquals(3, ticks[0]);
  }
}
