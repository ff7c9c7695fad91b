package ru.evrenex.echo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test helpers: the stand-ins from stubs/ started once, waiting on the main looper, view lookup. */
final class Stubs {
  static final ConcurrentLinkedQueue<Integer> mic = new ConcurrentLinkedQueue<>();
  static File pack;
  private static boolean started;

  /** Starts stubs/start.py on free ports and points the app's settings at it. */
  static synchronized void start() throws Exception {
    if (started) return;
    pack = Files.createTempDirectory("pack").toFile();
    Process p = new ProcessBuilder("python3", "stubs/start.py", "--port", "0", "--limit", "1",
        "--pack", pack.getPath()).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    for (String a : line.split(" ")) {
      if (a.startsWith("-D")) System.setProperty(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
    }
    // The first pack mirror has no files and the second answers through a redirect.
    String m = System.getProperty("echo.mirrors");
    System.setProperty("echo.mirrors", m + "missing/," + m + "redirect/");
    started = true;
  }

  /** Feeds AudioRecord from mic: one square-wave amplitude per 100 ms read, silence when empty. */
  static void microphone() {
    mic.clear();
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInShortArray(short[] d, int off, int n, boolean blocking) {
        try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
        Integer a = mic.poll();
        for (int i = 0; i < n; i++) d[off + i] = (short) (a == null ? 0 : i % 2 == 0 ? a : -a);
        return n;
      }
    });
  }

  /** Runs the main looper, its clock keeping up with real time, until the condition holds (10 s at most). */
  static void await(BooleanSupplier ok) throws InterruptedException {
    for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    if (!ok.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** The first view under root whose text or hint is s. */
  static View find(View root, String s) {
    if (root instanceof TextView && (s.contentEquals(((TextView) root).getText())
        || s.contentEquals(String.valueOf(((TextView) root).getHint())))) return root;
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) {
        View v = find(g.getChildAt(i), s);
        if (v != null) return v;
      }
    }
    return null;
  }

  /** The first view under root of the given class. */
  static <T extends View> T find(View root, Class<T> c) {
    if (c.isInstance(root)) return c.cast(root);
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) {
        T v = find(g.getChildAt(i), c);
        if (v != null) return v;
      }
    }
    return null;
  }

  /** All shown texts under root, one per line; an empty field shows its hint in brackets. */
  static String texts(View root) {
    StringBuilder b = new StringBuilder();
    if (root.getVisibility() != View.VISIBLE) return "";
    if (root instanceof TextView) {
      TextView t = (TextView) root;
      b.append(t.length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText()).append('\n');
    }
    if (root instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) root;
      for (int i = 0; i < g.getChildCount(); i++) b.append(texts(g.getChildAt(i)));
    }
    return b.toString();
  }
}
