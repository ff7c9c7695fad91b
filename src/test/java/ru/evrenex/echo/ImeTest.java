/*
 * Tests the MostEchoIME input method and ImeSetupActivity under Robolectric. keyboard builds the
 * setup screen, takes its EditText, and creates the IME service and its input view. It binds the
 * two by calling doStartInput by reflection with the field's InputConnection and EditorInfo, then
 * waits until the static engine returns candidates for "ni". Tests type by clicking keys found by
 * their letters and read the translation from the input view's second child.
 */
package ru.evrenex.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ImeTest {
  /**
   * Both are set by keyboard, so type and trans work only after it has run.
   */
  private EditText field;
  private View keys;

  @Before public void stubs() throws Exception { Stubs.start(); }

  /** The keyboard as the system starts it, bound to a field of the given type on the setup screen. */
  private MostEchoIME keyboard(int inputType) throws Exception {
    Activity a = Robolectric.buildActivity(ImeSetupActivity.class).setup().get();
    field = Stubs.find(a.getWindow().getDecorView(), EditText.class);
    field.setInputType(inputType);
    MostEchoIME ime = Robolectric.buildService(MostEchoIME.class).create().get();
    keys = ime.onCreateInputView();
    EditorInfo info = new EditorInfo();
    InputConnection ic = field.onCreateInputConnection(info);
    ReflectionHelpers.callInstanceMethod(ime, "doStartInput", ClassParameter.from(InputConnection.class, ic),
        ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
    // Waiting for candidates for "ni" keeps typing from starting before the engine answers.
    Stubs.await(() -> !MostEchoIME.engine.candidates(MostEchoIME.engine.tokenize("ni"), 1).isEmpty());
    return ime;
  }

  private void type(String letters) {
    for (char c : letters.toCharArray()) Stubs.find(keys, String.valueOf(c)).performClick();
  }

  /** The translation line under the language buttons. */
  private TextView trans() { return (TextView) ((ViewGroup) keys).getChildAt(1); }

  @Test public void setupScreenShowsStepsChecksAndAsksForTheMicrophone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Activity a = Robolectric.buildActivity(ImeSetupActivity.class).setup().get();
    String screen = Stubs.texts(a.getWindow().getDecorView());
    assertTrue(screen, screen.contains("1  Turn on") && screen.contains("2  Switch to")
        && screen.contains("3  Try it here") && screen.contains("[e.g. type") && screen.contains("not logged in"));
    // Marking the IME enabled and default, and signing in, must turn steps 1 and 2 into checks and
    // show the balance once the window regains focus.
    shadowOf((InputMethodManager) app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(
        Collections.singletonList(new InputMethodInfo(app.getPackageName(), MostEchoIME.class.getName(), "ime", null)));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
        app.getPackageName() + "/.MostEchoIME");
    MainActivityTest.account();
    a.onWindowFocusChanged(true);
    screen = Stubs.texts(a.getWindow().getDecorView());
    assertTrue(screen, screen.contains("✓  Turn on") && screen.contains("✓  Switch to") && screen.contains("balance"));

    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Activity m = Robolectric.buildActivity(ImeSetupActivity.class,
        new Intent(app, ImeSetupActivity.class).putExtra("mic", true)).setup().get();
    // With the microphone denied, opening the screen with the mic extra must request RECORD_AUDIO.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void pinyinIsPickedLearnedTranslatedAndSent() throws Exception {
    MainActivityTest.account();
    MostEchoIME ime = keyboard(InputType.TYPE_CLASS_TEXT);
    // The whole pinyin is typed one key per letter, and a five-character phrase candidate is
    // expected.
    type("mingtianfayangpin");
    View pick = Stubs.find(keys, "明天发样品");
    assertTrue(Stubs.texts(keys), pick != null);
    pick.performClick();
    assertEquals("明天发样品", field.getText().toString());
    // Picking the phrase commits it and stores it under learned in the ime preferences.
    assertTrue(ime.getSharedPreferences("ime", 0).getString("learned", "").contains("明天发样品"));
    TextView trans = trans();
    Stubs.await(() -> trans.length() > 0);
    assertEquals("Завтра отправить образцы", trans.getText().toString());
    // ↩ replaces the field's Chinese with the translation shown.
    Stubs.find(keys, "↩").performClick();
    assertEquals("Завтра отправить образцы", field.getText().toString());

    // With the field emptied, En still stores imeTarget as en and brings an English translation.
    field.setText("");  // the chat sent it and emptied the field
    Stubs.find(keys, "En").performClick();
    assertEquals("en", new Prefs(ime).sp.getString("imeTarget", ""));
    Stubs.await(() -> trans.length() > 0);
    assertEquals("Tomorrow send samples", trans.getText().toString());

    shadowOf(ime.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // Without the permission, 🎤 opens the setup screen with the mic extra.
    Stubs.find(keys, "🎤").performClick();
    Intent i = shadowOf(ime.getApplication()).getNextStartedActivity();
    assertEquals(ImeSetupActivity.class.getName(), i.getComponent().getClassName());
    assertTrue(i.getBooleanExtra("mic", false));
  }

  @Test public void passwordFieldsAreNeverTranslated() throws Exception {
    MainActivityTest.account();
    // In a password field the Chinese is still committed, but no translation may appear or be
    // sent.
    keyboard(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    type("nihao");
    Stubs.find(keys, "␣").performClick();
    assertEquals("你好", field.getText().toString());
    // The sleep and the main-looper idle give any pending translation time to arrive before
    // checking that none did.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", trans().getText().toString());
    Stubs.find(keys, "↩").performClick();
    assertFalse(field.getText().toString().contains("Привет"));
  }
}
