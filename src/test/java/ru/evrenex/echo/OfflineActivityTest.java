/*
 * Tests OfflineActivity's download, removal and offline use of OfflinePack. smallPack rewrites
 * every OfflinePack.FILES entry in place with a small size and writes matching random files under
 * Stubs.pack at t/resolve/main/<path>. The .gguf model gets 400,000 bytes so a download can be
 * cancelled midway, and every other file gets 1000. cpu writes a temporary cpuinfo file, points
 * the echo.cpuinfo property at it and sets the ABI to arm64-v8a, so each test chooses whether the
 * dot-product feature is present.
 */
package ru.evrenex.echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
  /** The pack's files as the mirror serves them: small ones, the translation model large enough to pause. */
  @Before public void smallPack() throws Exception {
    Stubs.start();
    for (int i = 0; i < OfflinePack.FILES.length; i++) {
      OfflinePack.F f = OfflinePack.FILES[i];
      int size = f.path.endsWith(".gguf") ? 400_000 : 1000;
      OfflinePack.FILES[i] = new OfflinePack.F(f.path, "t", f.path, size, f.need);
      File served = served(OfflinePack.FILES[i]);
      served.getParentFile().mkdirs();
      byte[] b = new byte[size];
      // Seeding with the index gives each file the same bytes on every run.
      new Random(i).nextBytes(b);
      Files.write(served.toPath(), b);
    }
  }

  private static File served(OfflinePack.F f) { return new File(Stubs.pack, "t/resolve/main/" + f.path); }

  private static View root(Activity a) { return a.getWindow().getDecorView(); }

  private static boolean shows(Activity a, String s) { return Stubs.texts(root(a)).contains(s); }

  /** A phone's CPU as the check reads it, with or without the dot product feature. */
  private static void cpu(boolean dotprod) throws Exception {
    File info = File.createTempFile("cpuinfo", "");
    Files.writeString(info.toPath(), "Features\t: fp asimd" + (dotprod ? " asimddp\n" : "\n"));
    System.setProperty("echo.cpuinfo", info.getPath());
    ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
  }

  @Test public void packDownloadsPausesResumesFallsBackAndDeletes() throws Exception {
    Activity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
    // Only the text before the first %s is matched, because the rest is filled in.
    String need = OL.t("need").split("%s")[0], ready = OL.t("ready").split("%s")[0];
    assertTrue(shows(a, need));
    OfflinePack.F model = OfflinePack.FILES[OfflinePack.FILES.length - 1];
    // The model is the last entry, and an unfinished download of it is kept as a .part file.
    File part = new File(OfflinePack.dir(a), model.path + ".part");
    Stubs.find(root(a), OL.t("download")).performClick();
    Stubs.await(() -> part.length() > 0);
    Stubs.find(root(a), OL.t("cancel")).performClick();
    Stubs.await(() -> shows(a, OL.t("download")));
    assertTrue(part.length() < model.size && shows(a, need));
    // bytesNeeded counts only the missing part of the model; if 150,000 bytes were kept, it
    // expects 250,000.
    assertEquals(model.size - part.length(), OfflinePack.bytesNeeded(a, "zh", "ru"));

    Stubs.find(root(a), OL.t("download")).performClick();
    Stubs.await(() -> shows(a, ready));
    // The resumed download must equal the served model byte for byte.
    assertArrayEquals(Files.readAllBytes(served(model).toPath()),
        Files.readAllBytes(new File(OfflinePack.dir(a), model.path).toPath()));
    // The other files add only 1000 bytes each, so the total is expected to format as 0.4 MB.
    assertTrue(shows(a, String.format(OL.t("ready"), "0.4 MB")));

    Stubs.find(root(a), OL.t("delete")).performClick();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(OL.t("del_q"), shadowOf(d).getMessage().toString());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Stubs.await(() -> shows(a, need));
    assertEquals(0, OfflinePack.installedBytes(a));

    // MIRRORS is shared static state, so mirror 1 is restored in finally; with it replaced by
    // mirror 0, the download must end with dl_err.
    String good = OfflinePack.MIRRORS[1];
    OfflinePack.MIRRORS[1] = OfflinePack.MIRRORS[0];
    try {
      Stubs.find(root(a), OL.t("download")).performClick();
      Stubs.await(() -> shows(a, OL.t("dl_err")));
    } finally {
      OfflinePack.MIRRORS[1] = good;
    }
  }

  @Test public void startHearsTranslatesWithTopicAndTermsAndSpeaks() throws Exception {
    // Installs the pack by copying the served files straight into the pack directory.
    for (OfflinePack.F f : OfflinePack.FILES) {
      File to = new File(OfflinePack.dir(RuntimeEnvironment.getApplication()), f.path);
      to.getParentFile().mkdirs();
      Files.copy(served(f).toPath(), to.toPath());
    }
    cpu(true);
    Stubs.microphone();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Activity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
    ((EditText) Stubs.find(root(a), OL.t("scene"))).setText("trade");
    ((EditText) Stubs.find(root(a), OL.t("gloss"))).setText("价格=стоимость");
    ((CheckBox) Stubs.find(root(a), OL.t("speak"))).setChecked(true);
    Stubs.find(root(a), OL.t("start")).performClick();
    Stubs.await(() -> shows(a, OL.t("listening")));
    // Nine samples at 3276 (about a tenth of 32767) make 900 ms at 100 ms each.
    for (int i = 0; i < 9; i++) Stubs.mic.add(3276);  // 900 ms at a tenth of full scale: three words
    Stubs.await(() -> shows(a, OL.t("hearing")));
    // The glossary turns each 价格 into стоимость, the topic leads in brackets, and the same line
    // must be the last spoken text.
    String said = "[trade] стоимость стоимость стоимость";
    Stubs.await(() -> shows(a, "价格价格价格\n" + said));
    assertEquals(said, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    Stubs.find(root(a), OL.t("stop")).performClick();
    Stubs.await(() -> Stubs.find(root(a), OL.t("start")) != null);

    Stubs.find(root(a), OL.t("go_online")).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void cpuAndMicrophoneChecksRefuseTheStart() throws Exception {
    cpu(false);
    Activity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
    Stubs.find(root(a), OL.t("start")).performClick();
    assertTrue(shows(a, OL.t("cpu")));
    cpu(true);
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Stubs.find(root(a), OL.t("start")).performClick();
    // A denied microphone makes the start request permission with code 21; answering with a denial
    // must show the mic message.
    assertEquals(21, shadowOf(a).getLastRequestedPermission().requestCode);
    a.onRequestPermissionsResult(21, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(shows(a, OL.t("mic")));
  }
}
