/*
 * Base screen that subclasses complete through abstract hooks. onCreate reports creation, calls
 * the setContentView hook, then takes R.id.toolbar as the action bar and shows Up when the screen
 * is a detail screen or has a reachable parent. On Up, a detail screen simply finishes; any other
 * screen reopens the first loadable class from getParentClassNamesArray and then finishes. onStart
 * and onStop are passed on to Analytics, and onStop also to AdManager.
 */
package teldedor.radioafrique;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout through the setContentView hook,
 * puts the layout's toolbar up as the action bar, and leads Up to the parent screen named in the
 * screen's parent class list (or back, on a detail screen).
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent to go Up to. */
  public static class ParentNavigator {

    public boolean isReachable(Activity activity, String style) {
      return parentOf(activity) != null;
    }
  }

  /** The first class of the screen's parent list that is not the screen itself and exists. */
  static Class<?> parentOf(Activity activity) {
    // The cast means parentOf works only for AndromoActivity screens. Example: a list holding this
    // screen's own name, then a class that cannot be loaded, then a loadable class yields that
    // third class; a list with nothing loadable yields null.
    for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
      if (name.equals(activity.getClass().getName()))
        continue;
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        // try the next one
      }
    }
    return null;
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /** A colour of -1 means none. The app has no palette source, so nothing calls this here. */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Analytics.onActivityCreated(this);
    // The layout must be set before findViewById, or the toolbar lookup would find nothing.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null)
        setSupportActionBar(toolbar);
      // The action bar is checked on its own because getSupportActionBar can return null even when
      // no toolbar was found in the layout.
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
    }
  }

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != android.R.id.home)
      return super.onOptionsItemSelected(item);
    Class<?> parent = isDetailActivity() ? null : parentOf(this);
    // CLEAR_TOP with SINGLE_TOP brings back a parent that is already in the task instead of
    // stacking a new copy, and removes the screens above it.
    if (parent != null)
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.onActivityStarted(this, getActivityTitleForAnalytics());
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdManager.onActivityStopped(this);
    Analytics.onActivityStopped(this);
  }
}
