/*
 * Shows the preference screen from R.xml.podcast_prefs and, while the screen is resumed, keeps
 * each list preference's summary set to its selected label.
 */
package teldedor.radioafrique;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener{

  private ListPreference playModePreference;

  @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.podcast_prefs);
    PreferenceUtils.initialize(this);
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  /**
   * Pairs with the registration in onResume, so summaries are only updated while this fragment is
   * resumed.
   */
  @Override public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null)
      prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override public void onResume() {
    super.onResume();
    // Sets the play-mode summary on every resume, which covers changes made while paused. This
    // needs a DEFAULT_PLAY_MODE list preference whose value matches one of its entries.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (prefs != null)
      prefs.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys not on this screen give null and fail the instanceof check; only list preferences get
    // their summary set to the chosen entry label.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
}
