/*
 * Shows the podcast settings screen: an activity that hosts PodcastPreferencesFragment under a
 * toolbar with an up arrow. A static reader for the default play mode lets other code get it
 * without opening this screen.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Reads the DEFAULT_PLAY_MODE string, the same key the fragment's list preference uses, and maps
   * it to a PlayerType. STREAM is returned when nothing is stored; a stored string that is not a
   * PlayerType name makes valueOf throw.
   */
  public static PlayerType getDefaultPlayMode(Context context) {
    PlayerType defaultMode = PlayerType.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null)
      defaultMode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
    return defaultMode;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Analytics.onActivityCreated(this);
    setContentView(R.layout.podcast_preferences_layout);
    // Replace rather than add, so the container holds a single settings fragment.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();
    
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null)
      setSupportActionBar(toolbar);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id =  item.getItemId();
    // The up arrow closes this screen, but super still runs and its result is returned.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    Analytics.onActivityStarted(this, "Podcast Settings");
  }

  @Override
  public void onStop() {
    super.onStop();
    AdManager.onActivityStopped(this);
    Analytics.onActivityStopped(this);
  }
}
