/*
 * Lists launcher_titles and, on a tap, starts the activity named one place further on in
 * activity_000_classes, so title 0 opens class 1. The classes array therefore needs one more entry
 * than the titles, or the last taps go out of range.
 */
package teldedor.radioafrique;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the screens by their titles and opens the one picked. */
public class LauncherActivity extends ListActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.launcher_titles)));
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    // The first class is this screen; the titles name the ones after it.
    String screen = getResources().getStringArray(R.array.activity_000_classes)[position + 1];
    startActivity(new Intent().setClassName(this, screen));
  }
}
