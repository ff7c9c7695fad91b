/*
 * The offline interpreting screen, built in code like MainActivity and worded by OL. It shows the
 * pack state from OfflinePack (need / download with progress and pause / ready / delete), the two
 * languages with topic and terms, and the start button. Start checks the CPU, RAM and microphone,
 * loads the engines on a thread and listens: 100 ms blocks go through the VAD, and a phrase that
 * ends in 600 ms of silence is recognised, translated with the topic and terms, shown, and read
 * aloud when speak is on. A banner leads back to MainActivity when the network is there.
 */
package ru.evrenex.echo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.Vad;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.llamacpp.Llama;

public final class OfflineActivity extends Activity {
  private static final int REQ_MIC = 21, RATE = 16_000;
  private static final String[] LANGS = {"zh", "ru", "en"};

  private final Handler ui = new Handler(Looper.getMainLooper());
  private Spinner langA, langB;
  private EditText scene, gloss;
  private CheckBox speak;
  private TextView packText, status, out;
  private Button dlBtn, delBtn, startBtn, onlineBtn;
  private TextView onlineText;
  private volatile boolean downloading, cancelled, running;
  private TextToSpeech tts;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setTitle(OL.t("title"));
    LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(40, 40, 40, 40);
    ScrollView sv = new ScrollView(this); sv.addView(c); setContentView(sv);
    onlineText = text(OL.t("online"));
    onlineBtn = button(OL.t("go_online"), c);
    c.addView(onlineText, 0);
    onlineBtn.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)));
    c.addView(text(OL.t("title")));
    c.addView(text(OL.t("sub")));
    String[] names = {OL.t("zh"), OL.t("ru"), OL.t("en")};
    langA = spinner(names, 0, c); langB = spinner(names, 1, c);
    scene = new EditText(this); scene.setHint(OL.t("scene")); c.addView(scene);
    gloss = new EditText(this); gloss.setHint(OL.t("gloss")); c.addView(gloss);
    packText = text(""); c.addView(packText);
    dlBtn = button(OL.t("download"), c);
    dlBtn.setOnClickListener(v -> { if (downloading) cancelled = true; else download(); });
    delBtn = button(OL.t("delete"), c);
    delBtn.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage(OL.t("del_q"))
        .setPositiveButton(OL.t("yes"), (d, w) -> { OfflinePack.deleteAll(this); refreshPack(); })
        .setNegativeButton(OL.t("no"), null).show());
    speak = new CheckBox(this); speak.setText(OL.t("speak")); c.addView(speak);
    startBtn = button(OL.t("start"), c);
    startBtn.setOnClickListener(v -> { if (running) running = false; else start(); });
    status = text(""); c.addView(status);
    out = text(""); out.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); c.addView(out);
    c.addView(text(OL.t("note")));
    c.addView(text(OL.t("credits")));
    refreshPack();
  }

  @Override protected void onResume() {
    super.onResume();
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    boolean online = cm != null && cm.getActiveNetwork() != null;
    onlineText.setVisibility(online ? TextView.VISIBLE : TextView.GONE);
    onlineBtn.setVisibility(online ? TextView.VISIBLE : TextView.GONE);
  }

  @Override protected void onDestroy() {
    running = false; cancelled = true;
    if (tts != null) tts.shutdown();
    super.onDestroy();
  }

  private String a() { return LANGS[langA.getSelectedItemPosition()]; }
  private String b() { return LANGS[langB.getSelectedItemPosition()]; }

  /** Pack line and buttons from what is on disk for the chosen pair. */
  private void refreshPack() {
    long need = OfflinePack.bytesNeeded(this, a(), b());
    boolean ready = OfflinePack.missing(this, a(), b()).isEmpty();
    packText.setText(ready ? String.format(OL.t("ready"), size(OfflinePack.installedBytes(this)))
        : String.format(OL.t("need"), size(need)));
    dlBtn.setText(OL.t(downloading ? "cancel" : "download"));
    dlBtn.setVisibility(ready ? Button.GONE : Button.VISIBLE);
    delBtn.setVisibility(OfflinePack.installedBytes(this) > 0 && !downloading ? Button.VISIBLE : Button.GONE);
  }

  private void download() {
    downloading = true; cancelled = false; refreshPack();
    final String la = a(), lb = b();
    new Thread(() -> {
      String err = OfflinePack.download(this, la, lb, new OfflinePack.Progress() {
        @Override public boolean cancelled() { return cancelled; }
        @Override public void on(long done, long total, String file) {
          ui.post(() -> packText.setText(size(done) + " / " + size(total)));
        }
      });
      ui.post(() -> {
        downloading = false; refreshPack();
        if (err != null && !"cancel".equals(err)) packText.setText(OL.t("dl_err"));
      });
    }).start();
  }

  private void start() {
    if (!OfflinePack.cpuOk()) { status.setText(OL.t("cpu")); return; }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC); return;
    }
    if (!OfflinePack.missing(this, a(), b()).isEmpty()) { refreshPack(); return; }
    double ram = OfflinePack.ramGb(this);
    out.setText(ram < 6 ? String.format(OL.t("ram"), String.format(Locale.US, "%.1f", ram)) : "");
    running = true;
    startBtn.setText(OL.t("stop"));
    status.setText(OL.t("loading"));
    final String la = a(), lb = b(), topic = scene.getText().toString().trim();
    final String terms = gloss.getText().toString();
    if (speak.isChecked() && tts == null) tts = new TextToSpeech(this, s -> { });
    new Thread(() -> listen(la, lb, topic, terms)).start();
  }

  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    if (req != REQ_MIC) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start();
    else status.setText(OL.t("mic"));
  }

  /** Loads the engines and runs the VAD loop until stop. */
  private void listen(String la, String lb, String topic, String terms) {
    AudioRecord rec = null;
    Llama llm = null;
    try {
      OfflinePack.ensureVad(this);
      File dir = OfflinePack.dir(this);
      Vad vad = new Vad(new File(dir, "silero_vad.onnx").getPath());
      OfflineRecognizer asr = new OfflineRecognizer(dir.getPath(), la, lb);
      llm = new Llama(new File(dir, "mt/model.gguf").getPath());
      rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, RATE);
      rec.startRecording();
      ui.post(() -> status.setText(OL.t("listening")));
      short[] block = new short[RATE / 10];
      float[] phrase = new float[RATE * 30];
      int len = 0, silentMs = 0;
      while (running) {
        int n = rec.read(block, 0, block.length);
        if (n <= 0) { Thread.sleep(20); continue; }
        float[] f = new float[n];
        for (int i = 0; i < n; i++) f[i] = block[i] / 32768f;
        boolean voiced = vad.isSpeech(f);
        if (voiced || len > 0) {
          int m = Math.min(n, phrase.length - len);
          System.arraycopy(f, 0, phrase, len, m); len += m;
        }
        silentMs = voiced ? 0 : silentMs + n * 1000 / RATE;
        final boolean hearing = voiced;
        ui.post(() -> status.setText(OL.t(hearing ? "hearing" : "listening")));
        if (len > 0 && (silentMs >= 600 || len == phrase.length)) {
          float[] p = Arrays.copyOf(phrase, len - Math.min(len, silentMs * RATE / 1000));
          len = 0;
          OfflineRecognizer.Result r = asr.decode(p, RATE);
          if (r.text.isEmpty()) continue;
          String to = r.lang.equals(la) ? lb : la;
          StringBuilder prompt = new StringBuilder("from: " + r.lang + "\nto: " + to + "\ntopic: " + topic + "\n");
          for (String t : terms.split("\n")) if (!t.trim().isEmpty()) prompt.append("term: ").append(t.trim()).append('\n');
          String tr = llm.complete(prompt.append("text: ").append(r.text).toString());
          ui.post(() -> {
            out.setText(r.text + "\n" + tr);
            if (speak.isChecked() && tts != null)
              tts.speak(tr, TextToSpeech.QUEUE_ADD, null, "p" + System.nanoTime());
          });
        }
      }
      ui.post(() -> { status.setText(""); startBtn.setText(OL.t("start")); });
    } catch (Exception e) {
      running = false;
      ui.post(() -> { status.setText(String.format(OL.t("fail"), e.getMessage()));
                      startBtn.setText(OL.t("start")); });
    } finally {
      if (rec != null) rec.release();
      if (llm != null) llm.close();
    }
  }

  private static String size(long bytes) {
    return bytes >= 1L << 30 ? String.format(Locale.US, "%.1f GB", bytes / 1073741824.0)
        : String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
  }

  private TextView text(String s) {
    TextView t = new TextView(this); t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); return t;
  }

  private Button button(String s, LinearLayout c) {
    Button b = new Button(this); b.setText(s); c.addView(b); return b;
  }

  private Spinner spinner(String[] items, int sel, LinearLayout c) {
    Spinner s = new Spinner(this);
    s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
    s.setSelection(sel);
    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { refreshPack(); }
      @Override public void onNothingSelected(AdapterView<?> p) {}
    });
    c.addView(s); return s;
  }
}
