/*
 * Opens PodcastPreferences under Robolectric and picks the play mode as the list dialog would,
 * then checks that the stored default and the preference summary change and that the Up button
 * closes the screen. The fragment is found by its container id and the preference by its key, so
 * the test reads the same ListPreference that the screen shows.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

  @Test
  public void choosingDownloadFirstChangesTheDefaultPlayModeAndUpCloses() {
    ActivityController<PodcastPreferences> controller =
        Robolectric.buildActivity(PodcastPreferences.class).setup();
    PodcastPreferences activity = controller.get();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

    // Before any choice the summary and the default mode both read as streaming.
    assertEquals("Stream", playMode.getSummary().toString());
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

    // What the list dialog does when the second entry is picked.
    String picked = playMode.getEntryValues()[1].toString();
    // The change listener may refuse a value; setValue is called only if it accepts, as the list
    // dialog does.
    if (playMode.callChangeListener(picked))
      playMode.setValue(picked);
    // Idling the main looper runs any work posted by the change, before the stored mode and the
    // summary are read.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    assertEquals("Download first", playMode.getSummary().toString());

    // android.R.id.home is the id of the toolbar's Up button.
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(activity.isFinishing());
  }
}
