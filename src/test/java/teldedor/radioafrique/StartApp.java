/*
 * Opens the launcher through AppHost and renders it. When the screen system property names a row
 * of its list, it clicks that row, lets the app run for the seconds property (3 by default) and
 * renders the opened screen too. Each render prints the visible texts and writes a 480×800 PNG.
 */
package teldedor.radioafrique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android does: the launcher, then, given -Dscreen=<title>,
 * the screen of that title picked in its list. Prints the texts of each screen and saves a PNG of
 * it in target/screens. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    AppHost host = new AppHost();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(host.app, LauncherActivity.class.getName());
    Activity launcher = host.open(launch);
    show(launcher, "launcher");
    String title = System.getProperty("screen", "");
    if (title.isEmpty())
      return;
    ListView list = ((LauncherActivity) launcher).getListView();
    for (int i = 0; i < list.getCount(); i++)
      if (title.equals(list.getItemAtPosition(i)))
        shadowOf(list).performItemClick(i);
    Activity screen = host.openStarted();
    // openStarted gives null when no row matched, because then nothing was started.
    if (screen == null)
      throw new AssertionError("No screen is titled \"" + title + "\"");
    // Long.getLong falls back to 3 when the property is absent, giving 3000 ms.
    host.run(Long.getLong("seconds", 3) * 1000);
    // Each run of non-word characters becomes one underscore, so "Radio Afrique Live" is saved as
    // Radio_Afrique_Live.png.
    show(screen, title.replaceAll("\\W+", "_"));
  }

  private static void show(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
    printTexts(root);
    // The decor view has no size until it is measured and laid out; its bounds match the bitmap,
    // so the drawing fills it.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screens/" + name + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   saved " + file);
  }

  private static void printTexts(View view) {
    // Skips invisible and gone views together with their children, so only what is shown is
    // printed.
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("   " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
