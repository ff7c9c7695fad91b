package ru.evrenex.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void stubs() throws Exception { Stubs.start(); }

  @Test public void resourcesAndLoginForm() throws Exception {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("MostEcho字幕", a.getString(R.string.captions_name));
    String screen = Stubs.texts(a.getWindow().getDecorView());
    assertTrue(screen, screen.contains(L.t("login")) && screen.contains(L.t("register")));
  }
}
