/*
 * Holds an activity and an intent, and when run it starts that intent from that activity, so a
 * screen change can be handed on as a deferred action.
 */
package teldedor.radioafrique;

import android.app.Activity;
import android.content.Intent;

/** Opens a screen when run; the ad manager runs it after its interstitial step. */
public class ActivityStarter implements Runnable {

  private final Activity activity;
  private final Intent intent;

  public ActivityStarter(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
