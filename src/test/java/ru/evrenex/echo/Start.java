package ru.evrenex.echo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the opened screen shows:
 * mvn -q test -Dtest=Start -Dscreen=main|ime|offline (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void screen() throws Exception {
    Stubs.start();
    String s = System.getProperty("screen", "main");
    Class<? extends Activity> c = s.equals("ime") ? ImeSetupActivity.class
        : s.equals("offline") ? OfflineActivity.class : MainActivity.class;
    Activity a = Robolectric.buildActivity(c).setup().get();
    Stubs.await(() -> true);
    System.out.println(Stubs.texts(a.getWindow().getDecorView()));
  }
}
