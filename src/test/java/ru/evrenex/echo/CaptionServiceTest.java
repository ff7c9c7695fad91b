/*
 * Drives CaptionService end to end under Robolectric. Each test registers an account through
 * MainActivityTest.account, writes Prefs, presses Start on MainActivity and builds the service
 * from the intent that click started. It then queues amplitudes in Stubs.mic and polls the
 * overlay's texts. The overlay is found in the shadow window manager by its application-overlay
 * type, so null means it has been removed. setUp runs Stubs.start and Stubs.microphone before
 * every test, and tearDown destroys any service a test started.
 */
package ru.evrenex.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CaptionServiceTest {
  /**
   * Set by start; tearDown destroys it only if a test got that far.
   */
  ServiceController<CaptionService> svc;

  @Before public void setUp() throws Exception {
    Stubs.start();
    Stubs.microphone();
  }

  @After public void tearDown() { if (svc != null) svc.destroy(); }

  /** Signs in, presses Start on MainActivity with the permissions granted and runs the service. */
  CaptionService start(Prefs p) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowSettings.setCanDrawOverlays(true);
    // Overlay, microphone and notification permissions are granted first, and the test then
    // asserts that Start produced an A_START service intent.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    Stubs.find(a.getWindow().getDecorView(), L.t("start")).performClick();
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(CaptionService.A_START, i.getAction());
    // The service is built from the intent MainActivity sent, created, and given one start command
    // with start id 1.
    svc = Robolectric.buildService(CaptionService.class, i).create().startCommand(0, 1);
    return svc.get();
  }

  static View overlay() {
    Context c = RuntimeEnvironment.getApplication();
    ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(WindowManager.class));
    // Returns the first window-manager view whose layout type is TYPE_APPLICATION_OVERLAY, or
    // null.
    for (View v : wm.getViews()) {
      if (((WindowManager.LayoutParams) v.getLayoutParams()).type
          == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
    }
    return null;
  }

  static boolean shows(String s) {
    View o = overlay();
    // Stubs.texts returns a String, so any substring of the shown text counts as shown.
    return o != null && Stubs.texts(o).contains(s);
  }

  /** Speech as the stand-in hears it: 300 ms at an amplitude gives one word, then silence ends the phrase. */
  static void say(int amplitude) {
    // By the javadoc's 300 ms, each queued sample is 100 ms: three loud samples, then eight silent
    // ones.
    for (int i = 0; i < 3; i++) Stubs.mic.add(amplitude);
    for (int i = 0; i < 8; i++) Stubs.mic.add(0);
  }

  @Test public void captionsAreShownTranslatedAndBilled() throws Exception {
    String token = MainActivityTest.account();
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true); p.put("target", "en"); p.put("second", "ru"); p.put("refine", true);
    start(p);
    assertTrue(CaptionService.running);
    // Audio is queued only after the listening status appears.
    Stubs.await(() -> shows(L.t("st_listen_mic")));
    say(500);      // quiet: Russian, the stream's own translation into English
    say(9500);     // loud: English, the target, so the second language comes from Api.translate
    // the stream says "Tomorrow"; AI polish through Api.translate, which sees the history, gives "tomorrow"
    Stubs.await(() -> shows("завтра") && shows("tomorrow") && shows("yes") && shows("да"));
    // A_STOP is sent straight to onStartCommand; afterwards running must be false and the overlay
    // gone.
    svc.get().onStartCommand(new Intent(CaptionService.A_STOP), 0, 2);
    assertFalse(CaptionService.running);
    assertEquals(null, overlay());
    // Billing is checked by polling /api/me until the month's seconds counter is positive; seconds
    // returns -1 on any failure.
    Stubs.await(() -> seconds(token) > 0);
  }

  static long seconds(String token) {
    try { return Api.post("/api/me", token, null).getJSONObject("month").getLong("sonioxSeconds"); }
    catch (Exception e) { return -1; }
  }

  @Test public void usedUpMonthEndsTheSessionWithTheServersMessage() throws Exception {
    String token = MainActivityTest.account();
    // 60 seconds of reported usage uses up the one-minute month named in the expected message.
    Api.post("/api/usage/soniox", token, new JSONObject().put("seconds", 60));
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true);
    start(p);
    Stubs.await(() -> shows("This month's 1 minutes are used up"));
    // The sleep and the always-true await let later status changes land before checking that the
    // used-up message stayed and no reconnect status appeared.
    Thread.sleep(1500);
    Stubs.await(() -> true);
    assertTrue(shows("used up"));
    assertFalse(shows(L.t("st_reconnect")));
  }

  @Test public void stopWithAPhraseUnfinishedFailsNoThread() throws Exception {
    MainActivityTest.account();
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true); p.put("target", "en"); p.put("second", "ru");
    List<Throwable> failed = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions escaping any thread are collected, and the list must stay empty; the previous
    // handler is restored in finally.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed.add(e));
    try {
      start(p);
      Stubs.await(() -> shows(L.t("st_listen_mic")));
      for (int i = 0; i < 3; i++) Stubs.mic.add(9500);   // one English word, no silence after it
      Stubs.await(() -> shows("yes"));
      // caps is read by reflection. Holding its monitor keeps the socket's close, which needs the
      // same lock, waiting until the stop has returned.
      Field caps = CaptionService.class.getDeclaredField("caps");
      caps.setAccessible(true);
      synchronized (caps.get(svc.get())) {   // the socket's close waits until the stop is done
        svc.get().onStartCommand(new Intent(CaptionService.A_STOP), 0, 2);
      }
      Thread.sleep(500);
      assertEquals(List.of(), failed);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(was);
    }
  }

  /** A recorder that the device will not start. */
  @Implements(AudioRecord.class)
  public static class RefusedRecord {
    @Implementation protected void startRecording() { throw new IllegalStateException("refused"); }
  }

  @Test @Config(shadows = RefusedRecord.class)
  public void aRecorderThatWillNotStartEndsTheSession() throws Exception {
    MainActivityTest.account();
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true);
    start(p);
    Stubs.await(() -> shows(L.t("need_mic")));
    Thread.sleep(1500);
    Stubs.await(() -> true);
    assertTrue(shows(L.t("need_mic")));
    assertFalse(shows(L.t("st_listen_mic")));
  }

  @Test public void notificationActionsPauseLockAndStop() throws Exception {
    MainActivityTest.account();
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true);
    CaptionService s = start(p);
    Stubs.await(() -> shows(L.t("st_listen_mic")));
    // Action 0 toggles pause and resume, action 1 lock and unlock, and action 2 stops; fire checks
    // each label before tapping.
    fire(0, L.t("n_pause"));
    Stubs.await(() -> shows(L.t("st_paused")));
    assertTrue(s.paused());
    fire(0, L.t("n_resume"));
    Stubs.await(() -> shows(L.t("st_listen_mic")));
    fire(1, L.t("n_lock"));
    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay().getLayoutParams();
    // Locking sets FLAG_NOT_TOUCHABLE on the overlay window and shows a toast; unlocking clears
    // the flag.
    assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    assertEquals(L.t("locked_toast"), ShadowToast.getTextOfLatestToast());
    fire(1, L.t("n_unlock"));
    lp = (WindowManager.LayoutParams) overlay().getLayoutParams();
    assertEquals(0, lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    fire(2, L.t("n_stop"));
    assertFalse(CaptionService.running);
    assertEquals(null, overlay());
  }

  @Test public void overlayMovesResizesAndItsButtonsWork() throws Exception {
    MainActivityTest.account();
    Prefs p = new Prefs(RuntimeEnvironment.getApplication());
    p.put("mic", true); p.put("target", "en"); p.put("second", "");
    CaptionService s = start(p);
    Stubs.await(() -> shows(L.t("st_listen_mic")));
    say(500);
    Stubs.await(() -> shows("明天"));
    View o = overlay();
    // Dragging by 100, 50 stores ovX as 100 and ovY as the window's y.
    drag(o, 100, 50);
    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) o.getLayoutParams();
    assertEquals(100, p.getInt("ovX", -1));
    assertEquals(lp.y, p.getInt("ovY", -1));
    // Dragging the ◢ handle resizes: the stored width equals the layout width, and the stored
    // height is at least the 120 px dragged.
    drag(Stubs.find(o, "◢"), 250, 120);
    assertEquals(((WindowManager.LayoutParams) o.getLayoutParams()).width, p.getInt("ovW", -1));
    assertTrue(p.getInt("ovH", -1) >= 120);
    View bar = Stubs.find(o, "A+");
    assertEquals(View.GONE, ((View) bar.getParent()).getVisibility());
    // A drag of zero distance is a tap, which shows the hidden bar holding A+.
    drag(o, 0, 0);   // a tap shows the buttons
    assertEquals(View.VISIBLE, ((View) bar.getParent()).getVisibility());
    bar.performClick();
    assertEquals(20, p.fontSp());
    float px = o.getResources().getDisplayMetrics().scaledDensity;
    // After one A+ tap the font is 20 sp, and the 明天 line is drawn at 0.78 of it: 20 × 0.78 = 15.6
    // sp times scaledDensity, within half a pixel.
    Stubs.await(() -> Math.abs(((TextView) Stubs.find(overlay(), "明天")).getTextSize() - 20 * 0.78f * px) < 0.5f);
    Stubs.find(o, "◐").performClick();
    assertEquals(75, p.bgAlpha());
    Stubs.find(o, "原").performClick();
    assertFalse(p.showOrig());
    Stubs.await(() -> !shows("明天"));
    Stubs.find(o, "⏸").performClick();
    assertTrue(s.paused());
    assertTrue(Stubs.find(o, "▶") != null);
    Stubs.find(o, "🔒").performClick();
    lp = (WindowManager.LayoutParams) overlay().getLayoutParams();
    assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    assertEquals(L.t("locked_toast"), ShadowToast.getTextOfLatestToast());
    Stubs.find(o, "✕").performClick();
    assertFalse(CaptionService.running);
    assertEquals(null, overlay());
  }

  /** A finger put down on v, moved by dx, dy and lifted. */
  static void drag(View v, int dx, int dy) throws Exception {
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    Stubs.await(() -> true);
  }

  /** Taps the notification's action at index i, after checking its label. */
  void fire(int i, String label) throws Exception {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(label, n.actions[i].title.toString());
    Intent in = shadowOf(n.actions[i].actionIntent).getSavedIntent();
    svc.get().onStartCommand(in, 0, 3);
    Stubs.await(() -> true);
  }
}
