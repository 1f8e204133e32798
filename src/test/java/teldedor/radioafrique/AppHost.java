/*
 * Keeps one ServiceController per service class and creates the two bound services as soon as it
 * is built, registering their binders for the screens' bind intents. open builds an activity from
 * its start intent, and run then lets it settle. run repeatedly advances the main looper, starts
 * queued services and sleeps so that worker threads progress. openStarted chains to the next
 * activity the current one launched, and current always holds the last one opened.
 */
package teldedor.radioafrique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: it opens the activities the app starts,
 * runs the services it starts (one instance per service, as Android keeps) and connects the
 * services it binds.
 */
final class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by class name, so a later start or bind reaches the instance that already exists.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Increases with each start command, so every delivered start gets a new id, beginning at 1.
   */
  private int startId;
  Activity current;

  AppHost() throws Exception {
    // TestHost.start() runs before any service is created.
    TestHost.start();
    // The actions the screens bind the two bound services with.
    bind(AudioService.class, "teldedor.radioafrique.audio.action.", "START", "PLAY", "PAUSE", "STOP");
    bind(AudioCacheService.class, "teldedor.radioafrique.AudioCache.action.", "START");
  }

  private void bind(Class<? extends Service> bound, String prefix, String... actions) throws Exception {
    // onBind is called once, eagerly, and the same binder is registered for every listed action,
    // so a bind with any of them receives it.
    IBinder binder = service(bound.getName()).get().onBind(new Intent(app, bound));
    for (String action : actions)
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(prefix + action, null, app, bound), new ComponentName(app, bound), binder);
  }

  private ServiceController<? extends Service> service(String className) throws Exception {
    ServiceController<? extends Service> controller = services.get(className);
    if (controller == null) {
      controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
      services.put(className, controller);
    }
    return controller;
  }

  /** Opens an activity as Android does when it is started with the intent. */
  Activity open(Intent intent) throws Exception {
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    // setup() takes the activity through creation to resumed before run lets its posted work
    // settle.
    current = controller.setup().get();
    run(200);
    return current;
  }

  /** Runs the app for a while: posted work, started services and the worker threads they use. */
  void run(long millis) throws Exception {
    // The loop runs at least once, even for 0 ms. Each pass advances the main looper by 50 ms of
    // virtual time, starts every queued service, then sleeps 20 ms of real time so background
    // threads can progress.
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
  }

  /** The instance of a service that the app has started or bound. */
  <T extends Service> T running(Class<T> type) throws Exception {
    return type.cast(service(type.getName()).get());
  }

  /** The activity the current one started last, opened; or null. */
  Activity openStarted() throws Exception {
    // getNextStartedActivity removes the intent from the queue, so each started activity is opened
    // at most once.
    Intent next = shadowOf(current).getNextStartedActivity();
    return next == null ? null : open(next);
  }
}
