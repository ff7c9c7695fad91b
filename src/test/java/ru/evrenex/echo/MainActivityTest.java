/*
 * Exercises MainActivity's login form, settings and account line under Robolectric against the
 * server Api.post reaches. account registers a new e-mail through Api and stores the token with
 * Prefs.login; other test classes call it to start signed in. submit fills both fields, clicks the
 * named button and waits until the loading text disappears. Addresses carry System.nanoTime, so
 * each registration uses a new address.
 */
package ru.evrenex.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void stubs() throws Exception { Stubs.start(); }

  private static View root(Activity a) { return a.getWindow().getDecorView(); }

  /** Fills the login form, taps the button and waits for the form to change. */
  private static void submit(Activity a, String email, String pwd, String button) throws Exception {
    ((EditText) Stubs.find(root(a), L.t("email"))).setText(email);
    ((EditText) Stubs.find(root(a), L.t("password"))).setText(pwd);
    Stubs.find(root(a), button).performClick();
    // The form is considered done once the loading label is gone.
    Stubs.await(() -> !Stubs.texts(root(a)).contains(L.t("loading")));
  }

  /** Registers a new account through the app's own Api, as the login form does. */
  static String account() throws Exception {
    String email = "u" + System.nanoTime() + "@mail.test";
    String token = Api.post("/api/account/register", null,
        new JSONObject().put("email", email).put("password", "secret1")).getString("token");
    new Prefs(RuntimeEnvironment.getApplication()).login(token, email);
    return token;
  }

  @Test public void resourcesAndLoginForm() throws Exception {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("MostEcho字幕", a.getString(R.string.captions_name));
    String screen = Stubs.texts(root(a));
    assertTrue(screen, screen.contains(L.t("login")) && screen.contains(L.t("register")));
  }

  @Test public void registerSignOutSignIn() throws Exception {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    String email = "r" + System.nanoTime() + "@mail.test";
    submit(a, email, "secret1", L.t("register"));
    assertTrue(Stubs.texts(root(a)).contains(email));
    Stubs.find(root(a), L.t("logout")).performClick();
    // Logging out clears the stored token but keeps the e-mail in the form.
    assertEquals("", new Prefs(a).token());
    assertEquals(email, ((EditText) Stubs.find(root(a), L.t("email"))).getText().toString());
    submit(a, email, "secret1", L.t("login"));
    assertTrue(Stubs.find(root(a), L.t("logout")) != null);
  }

  @Test public void refusedEntriesShowServerMessage() throws Exception {
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    String email = "w" + System.nanoTime() + "@mail.test";
    submit(a, email, "secret1", L.t("register"));
    Stubs.find(root(a), L.t("logout")).performClick();
    submit(a, email, "wrong12", L.t("login"));
    assertTrue(Stubs.find(root(a), "Wrong e-mail or password") != null);
    submit(a, email, "", L.t("login"));
    assertTrue(Stubs.find(root(a), "Enter both e-mail and password") != null);
    submit(a, "x" + email, "123", L.t("register"));
    assertTrue(Stubs.find(root(a), "Password must be at least 6 characters") != null);
    // None of the refused entries may leave a token stored.
    assertEquals("", new Prefs(a).token());
  }

  @Test public void settingsAreStoredAndRedrawThePreview() throws Exception {
    account();
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Prefs p = new Prefs(a);
    // Each control writes Prefs at once, and the checks read the stored value back through Prefs.
    Stubs.find(root(a), L.t("seg_mic")).performClick();
    assertTrue(p.mic());
    assertTrue(Stubs.find(root(a), L.t("hint_mic")) != null);
    Stubs.find(root(a), L.t("show_orig2")).performClick();
    assertFalse(p.showOrig());
    View orig = Stubs.find(root(a), "很高兴见到您，我们开始吧。");
    assertEquals(View.GONE, orig.getVisibility());
    // The target spinner is the second child of the row holding the my_lang label.
    Spinner target = (Spinner) ((ViewGroup) Stubs.find(root(a), L.t("my_lang")).getParent()).getChildAt(1);
    target.setSelection(L.langIndex("ru"));
    Stubs.await(() -> "ru".equals(p.target()));
    TextView trans = (TextView) Stubs.find(root(a), "Рад вас видеть, давайте начнём.");
    assertEquals(Prefs.TCOLORS[0], trans.getCurrentTextColor());
    MainActivity.HueBar hue = Stubs.find(root(a), MainActivity.HueBar.class);
    // The bar has no size until laid out at 400 × 40; a touch at x 200, half its width, must store
    // a hue that the preview colour follows.
    hue.layout(0, 0, 400, 40);
    hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 200, 20, 0));
    assertEquals(p.hue(), p.getInt("thuePos", 0));
    assertEquals(Prefs.hueColor(p.hue()), trans.getCurrentTextColor());
    SeekBar font = Stubs.find(root(a), SeekBar.class);
    // Progress 12 must give 22 sp, and the preview then measures 22 × scaledDensity px.
    shadowOf(font).getOnSeekBarChangeListener().onProgressChanged(font, 12, true);
    assertEquals(22, p.fontSp());
    assertEquals(22f * a.getResources().getDisplayMetrics().scaledDensity, trans.getTextSize(), 0.5f);
  }

  @Test public void accountLineAndStaleToken() throws Exception {
    String token = account();
    // After 90 seconds of usage the account line must show "2 / 1".
    Api.post("/api/usage/soniox", token, new JSONObject().put("seconds", 90));
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    String line = L.f("acct_usage", "2 / 1");
    Stubs.await(() -> Stubs.texts(root(a)).contains(line));
    // An unknown token shows the login form on the next screen and clears the stored token.
    new Prefs(a).login("stale", "stale@mail.test");
    Activity b = Robolectric.buildActivity(MainActivity.class).setup().get();
    Stubs.await(() -> Stubs.find(root(b), L.t("register")) != null);
    assertEquals("", new Prefs(b).token());
  }
}
