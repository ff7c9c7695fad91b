/*
 * Builds the whole caption app screen in code, with no layout files, and starts or stops
 * CaptionService. build() picks the login form or the main form from whether a token is stored,
 * and rebuilds the screen after login, logout or a 401. The main form writes each control straight
 * into Prefs and redraws the preview card through preview(). Starting runs a fixed chain: start()
 * checks the overlay and runtime permissions, askCapture() asks for screen capture when media mode
 * is chosen, and launch() sends the START intent. A one-second poll keeps the button label in step
 * with CaptionService.running while the activity is resumed.
 */
package ru.evrenex.echo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes for startActivityForResult and requestPermissions; only these two values are
   * matched in the result callbacks.
   */
  private static final int REQ_CAPTURE = 11, REQ_PERMS = 12;

  /** 暗色主题配色。 */
  private static final int BG = 0xFF0F1115, CARD = 0xFF1A1D23, TXT = 0xFFF2F2F2,
                           SUB = 0xFF9AA0A8, ACC = 0xFFE8B36B;

  private Prefs p;
  private LinearLayout dots;
  private HueBar hueBar;       // 无级色环（自定义色）·拖到哪里选哪个色
  private TextView pvOrig, pvTrans;
  /**
   * One drawable shared for the life of the activity, so preview() can recolor the card background
   * without rebuilding the view.
   */
  private final GradientDrawable pvBg = new GradientDrawable();
  private TextView acct;
  private Button startBtn;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Re-posts itself every 1000 ms; onResume starts the loop and onPause removes it, so it only
   * runs while the activity is in front.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() { refreshBtn(); ui.postDelayed(this, 1000); }
  };

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    p = new Prefs(this);
    setTitle(L.t("title"));
    build();
  }

  @Override protected void onResume() {
    super.onResume();
    // Resumes a start that was waiting on the overlay permission screen, once the user returns
    // with the permission granted.
    if (pendingStart && Settings.canDrawOverlays(this)) { pendingStart = false; start(); }
    // While the service is already running, each return to this screen sends it the UNLOCK action.
    if (CaptionService.running) {
      Intent i = new Intent(this, CaptionService.class)
        .setAction(CaptionService.A_UNLOCK);
      startService(i);
    }
    refreshBtn();
    loadAccount();
    ui.postDelayed(poll, 1000);
  }
  @Override protected void onPause() { super.onPause(); ui.removeCallbacks(poll); }

  /* ================= 构建 ================= */

  private void build() { if (p.token().isEmpty()) buildLogin(); else buildMain(); }

  /**
   * Login and register share one click handler; the button that was clicked picks the endpoint.
   */
  private void buildLogin() {
    LinearLayout c = column();
    c.addView(heading(L.t("title")));
    c.addView(text(L.t("intro"), 15, SUB));
    final EditText email = new EditText(this); email.setHint(L.t("email"));
    email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    email.setText(p.email());
    final EditText pwd = new EditText(this); pwd.setHint(L.t("password"));
    pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    c.addView(email, mw(16)); c.addView(pwd, mw(4));
    final TextView msg = text("", 14, 0xFFC0392B);
    Button login = new Button(this); login.setText(L.t("login"));
    final Button reg = new Button(this); reg.setText(L.t("register"));
    View.OnClickListener go = new View.OnClickListener() {
      @Override public void onClick(View v) {
        final boolean isReg = v == reg;
        final String e = email.getText().toString().trim(), pw = pwd.getText().toString();
        msg.setTextColor(SUB); msg.setText(L.t("loading"));
        // The request runs on a plain thread and only the result is posted back to the main
        // looper, since views may only be touched there.
        new Thread(new Runnable() { @Override public void run() {
          String err = null;
          try {
            JSONObject o = Api.post(isReg ? "/api/account/register" : "/api/account/login",
                null, new JSONObject().put("email", e).put("password", pw));
            p.login(o.getString("token"), e);
          } catch (Api.ApiError ex) { err = ex.getMessage();
          } catch (Exception ex) { err = L.t("net_err"); }
          final String fe = err;
          ui.post(new Runnable() { @Override public void run() {
            if (fe != null) { msg.setTextColor(0xFFC0392B); msg.setText(fe); }
            else build();
          }});
        }}).start();
      }};
    login.setOnClickListener(go); reg.setOnClickListener(go);
    c.addView(login, mw(12)); c.addView(reg, mw(4));
    c.addView(msg, mw(8));
    c.addView(text(L.t("forgot"), 13, SUB), mw(16));
  }

  /**
   * column() replaces the content view, so calling this again discards every earlier view and
   * rebinds the fields to new ones.
   */
  private void buildMain() {
    LinearLayout c = column();
    c.addView(heading(L.t("cap_title")));
    acct = text(p.email(), 13, SUB);
    c.addView(acct, mw(0));

    /* —— 大实时预览卡 —— */
    LinearLayout pv = new LinearLayout(this); pv.setOrientation(LinearLayout.VERTICAL);
    pv.setGravity(Gravity.BOTTOM); pv.setMinimumHeight(dp(112));
    pv.setPadding(dp(16), dp(14), dp(16), dp(14));
    pvBg.setCornerRadius(dp(14)); pvBg.setStroke(dp(1), 0x26FFFFFF);
    pv.setBackground(pvBg);
    pvOrig = text("", 14, 0xDDE0E0E0); pvTrans = text("", 18, ACC);
    pvTrans.setTypeface(Typeface.DEFAULT_BOLD);
    pv.addView(pvOrig); pv.addView(pvTrans, mw(2));
    c.addView(pv, mw(14));

    /* —— 捕获来源：分段（麦克风 / 媒体）+ 提示 + 帮助按钮 —— */
    final TextView hint = text("", 13, SUB);
    // Two-way segment: index 0 is microphone and index 1 is media, matching the isMic flag stored
    // under "mic".
    final TextView[] segs = new TextView[2];
    LinearLayout seg = new LinearLayout(this); seg.setPadding(dp(3), dp(3), dp(3), dp(3));
    seg.setBackground(round(CARD, 12));
    String[] segNames = {L.t("seg_mic"), L.t("seg_media")};
    for (int i = 0; i < 2; i++) {
      final boolean isMic = i == 0;
      TextView s = text(segNames[i], 15, SUB); s.setGravity(Gravity.CENTER);
      s.setPadding(0, dp(9), 0, dp(9));
      // Saves the choice, then repaints both segments and the hint from the stored value rather
      // than from the tapped view.
      s.setOnClickListener(v -> { p.put("mic", isMic); segPaint(segs, hint); });
      segs[i] = s;
      seg.addView(s, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    c.addView(seg, mw(18));
    // 一句教程（如何把声音接进来）+ 点开看完整说明
    LinearLayout hintRow = new LinearLayout(this);
    hintRow.setGravity(Gravity.CENTER_VERTICAL);
    hintRow.addView(hint, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView help = text(L.t("help"), 13, ACC); help.setPadding(dp(10), dp(6), 0, dp(6));
    help.setOnClickListener(v -> new AlertDialog.Builder(this)
      .setTitle(L.t("help")).setMessage(L.t("intro") + "\n\n" + L.t("tips"))
      .setPositiveButton(L.t("ok"), null).show());
    hintRow.addView(help);
    c.addView(hintRow, mw(6));
    segPaint(segs, hint);

    /* —— 语言 —— */
    LinearLayout co = card(c, null);
    LinearLayout langRow = new LinearLayout(this); langRow.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout mine = new LinearLayout(this), theirs = new LinearLayout(this);
    mine.setOrientation(LinearLayout.VERTICAL); theirs.setOrientation(LinearLayout.VERTICAL);
    mine.addView(text(L.t("my_lang"), 12, SUB)); theirs.addView(text(L.t("their_lang"), 12, SUB));
    // The target list has no "none" entry, so a missing code (index -1) falls back to the first
    // language.
    final Spinner sTarget = spinner(L.LANG_NAMES, null);
    sTarget.setSelection(Math.max(0, L.langIndex(p.target())));
    final Spinner sSecond = spinner(L.LANG_NAMES, L.t("none"));
    // The second list has "none" at position 0, so language index i is shown at i + 1. For
    // example, a stored index of 3 selects row 4, and an unknown code selects "none".
    sSecond.setSelection(L.langIndex(p.second()) < 0 ? 0 : L.langIndex(p.second()) + 1);
    mine.addView(sTarget); theirs.addView(sSecond);
    TextView swap = text("⇄", 20, ACC); swap.setGravity(Gravity.CENTER);
    swap.setPadding(dp(10), dp(14), dp(10), 0);
    swap.setOnClickListener(v -> {
      // Maps between the two offsets. With target at 2 and second at 5, target becomes 4 and
      // second becomes 3. When second is "none" (0), nothing is swapped.
      int t = sTarget.getSelectedItemPosition(), s = sSecond.getSelectedItemPosition();
      if (s != 0) { sTarget.setSelection(s - 1); sSecond.setSelection(t + 1); }   // 兜底：无“无”不换
    });
    langRow.addView(mine, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    langRow.addView(swap);
    langRow.addView(theirs, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    co.addView(langRow);
    sTarget.setOnItemSelectedListener(new Sel(i -> { p.put("target", L.LANG_CODES[i]); preview(); }));
    // Position 0 stores an empty string for "none"; any other position stores LANG_CODES[i - 1].
    sSecond.setOnItemSelectedListener(new Sel(i -> { p.put("second", i == 0 ? "" : L.LANG_CODES[i-1]); preview(); }));

    /* —— 显示/翻译风格 —— */
    LinearLayout so = card(c, L.t("style"));
    so.addView(sw(L.t("show_orig2"), p.showOrig(), v -> { p.put("showOrig", v); preview(); }));
    so.addView(sw(L.t("refine2"), p.refine(), v -> p.put("refine", v)));
    // 译文颜色：预设色圆点 + 自定义色环
    so.addView(text(L.t("color"), 15, TXT), mw(10));
    dots = new LinearLayout(this); dots.setGravity(Gravity.CENTER_VERTICAL);
    for (int i = 0; i < Prefs.TCOLORS.length; i++) {
      final int idx = i;
      TextView tb = text("", 14, CARD); tb.setGravity(Gravity.CENTER);
      tb.setTypeface(Typeface.DEFAULT_BOLD);
      // Picking a preset color stores its index and sets thue to -1, which turns off the custom
      // hue so paintColors() shows a check on this dot.
      tb.setOnClickListener(v -> { p.put("tcolor", idx); p.put("thue", -1);
        paintColors(); preview(); });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
      lp.rightMargin = dp(12); dots.addView(tb, lp);
    }
    so.addView(dots, mw(8));
    // 像手机调色一样：拖动色环 = 选任意颜色
    hueBar = new HueBar(this);
    // Defaults to 200 when no position was ever saved; only the thumb position is read here, while
    // thue decides whether the custom color is active.
    hueBar.pos = p.getInt("thuePos", 200);
    // Each drag step saves the hue both as the active custom color and as the saved thumb
    // position, then repaints the dots and the preview.
    hueBar.cb = v -> { p.put("thue", v); p.put("thuePos", v); paintColors(); preview(); };
    LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(MATCH_PARENT, dp(36));
    hl.topMargin = dp(10); so.addView(hueBar, hl);
    so.addView(text(L.t("color_hint"), 12, SUB), mw(2));
    paintColors();
    // Ranges are 10–40 sp for font, 0–90 % for background opacity and 1–4 for lines; seek() stores
    // the value under the given key.
    so.addView(seek(L.t("font"), 10, 40, p.fontSp(), "font", " sp"));
    so.addView(seek(L.t("opacity"), 0, 90, p.bgAlpha(), "bg", "%"));
    so.addView(seek(L.t("lines"), 1, 4, p.lines(), "lines", ""));

    /* —— 启动 / 停止（大按钮） —— */
    startBtn = new Button(this);
    startBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    startBtn.setTextColor(CARD); startBtn.setTypeface(Typeface.DEFAULT_BOLD);
    startBtn.setAllCaps(false);
    startBtn.setBackground(round(ACC, 14));
    // Toggles on the static running flag, then refreshes the label 400 ms later; the 1 s poll also
    // corrects it.
    startBtn.setOnClickListener(v -> {
      if (CaptionService.running) stopCaptions(); else start();
      ui.postDelayed(refreshR, 400);
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
    lp.topMargin = dp(22); c.addView(startBtn, lp);
    // 退出登录
    TextView logout = text(L.t("logout"), 13, SUB); logout.setGravity(Gravity.CENTER);
    logout.setPadding(0, dp(14), 0, dp(4));
    // Stops a running service before clearing the login, then rebuilds, which shows the login form
    // when token() is now empty.
    logout.setOnClickListener(v -> { if (CaptionService.running) stopCaptions();
                                     p.logout(); build(); });
    c.addView(logout, mw(6));
    refreshBtn();
    preview();
  }

  /**
   * A segment is highlighted when its index matches the mode: (i == 0) == mic is true for index 0
   * in mic mode and for index 1 in media mode.
   */
  private void segPaint(TextView[] s, TextView hint) {
    boolean mic = p.mic();
    for (int i = 0; i < 2; i++) {
      boolean on = (i == 0) == mic;
      s[i].setTextColor(on ? TXT : SUB);
      s[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      s[i].setBackground(on ? round(0xFF2E333C, 10) : null);
    }
    hint.setText(L.t(mic ? "hint_mic" : "hint_media"));
  }

  private final Runnable refreshR = new Runnable() { @Override public void run() { refreshBtn(); } };

  /** 颜色圆点：高亮当前“预设色”；若用户取过自定义色，由色环拇指指示（不显示 ✓）。 */
  private void paintColors() {
    // A non-negative hue means a custom color is active, so no preset dot gets the white ring or
    // the check mark.
    boolean customOn = p.hue() >= 0;
    int ci = p.colorIdx();
    for (int i = 0; i < dots.getChildCount(); i++) {
      TextView tb = (TextView) dots.getChildAt(i);
      boolean on = !customOn && i == ci;
      GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL);
      d.setColor(Prefs.TCOLORS[i]);
      if (on) d.setStroke(dp(2), 0xFFFFFFFF);
      tb.setBackground(d); tb.setText(on ? "✓" : "");
    }
    // The hue bar reads no preference here; invalidate only redraws it at its current pos.
    hueBar.invalidate();
  }

  /** 无级色环：水平彩虹滑条 + 一颗显示当前色相的拇指。拖到哪儿就选哪个色。 */
  static final class HueBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    int pos;     // 0~360
    IntCb cb;
    HueBar(Context c) { super(c); }
    private float pad() { return dpToPx(14); }
    private float dpToPx(float dp) { return dp * getResources().getDisplayMetrics().density; }
    /**
     * Thirteen stops at 0, 30, …, 360 degrees span the track from left to right padding, so the
     * gradient lines up with the pos-to-x mapping in onDraw and onTouchEvent.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
      int[] cols = new int[13];
      for (int i = 0; i < cols.length; i++) cols[i] = Prefs.hueColor(i * 30f);
      track.setShader(new LinearGradient(pad(), 0, w - pad(), 0,
        cols, null, Shader.TileMode.CLAMP));
    }
    @Override protected void onDraw(Canvas c) {
      float cy = getHeight() / 2f, th = dpToPx(12), pad = pad();
      c.drawRoundRect(pad, cy - th / 2f, getWidth() - pad, cy + th / 2f, th / 2f, th / 2f,
        track);
      // Maps pos linearly onto the padded width. With a 300 px track and pos 180, the thumb center
      // is 150 px past the left padding.
      float sx = pad + (getWidth() - 2f * pad) * pos / 360f;
      knob.setStyle(Paint.Style.FILL); knob.setColor(Prefs.hueColor(pos));
      c.drawCircle(sx, cy, dpToPx(12), knob);
      knob.setStyle(Paint.Style.STROKE); knob.setStrokeWidth(dpToPx(3));
      knob.setColor(0xFFFFFFFF); c.drawCircle(sx, cy, dpToPx(12), knob);
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE:
          // Without this, a vertical drift during a drag would let the outer ScrollView take over
          // the gesture.
          getParent().requestDisallowInterceptTouchEvent(true);     // 别被外层 ScrollView 抢走
          // Width is floored at 1 to avoid dividing by zero before layout. The fraction is clamped
          // to 0..1, so touches past either end select 0 or 360.
          float pad = pad(), w = Math.max(1, getWidth() - 2f * pad);
          float f = Math.max(0, Math.min(1, (e.getX() - pad) / w));
          pos = Math.round(f * 360); invalidate();
          // The callback fires on every down and move event, so preferences are written
          // continuously while dragging.
          if (cb != null) cb.on(pos); return true;
        // Consuming up and cancel keeps the gesture with this view; nothing is saved on release
        // because each move already saved.
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: return true;
      }
      return false;
    }
  }

  /** 低版本上安全地读 createScreenCaptureIntent 重载（要求 API34 的就单独藏这儿）。 */
  private static final class Api34 {
    static Intent captureIntent(MediaProjectionManager m) {
      // Only reached when SDK_INT >= 34, which askCapture() checks before calling.
      return m.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
    }
  }

  /** 实时预示：把当前偏好画到大预览卡上。 */
  private void preview() {
    // Returns early on the login screen, where the preview views were never created.
    if (pvTrans == null) return;
    String tgt = p.target(), sec = p.second();
    // With no second language, the original line uses Chinese when the target is English and
    // English otherwise, so the two sample lines differ.
    if (sec.isEmpty()) sec = "en".equals(tgt) ? "zh" : "en";
    // Font size is capped at 28 sp so large settings still fit the card; the original line is 78 %
    // of that, for example 21.84 sp at the cap.
    int fs = Math.min(p.fontSp(), 28);
    pvOrig.setText(sample(sec));
    pvOrig.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs * 0.78f);
    pvOrig.setVisibility(p.showOrig() ? View.VISIBLE : View.GONE);
    pvTrans.setText(sample(tgt));
    pvTrans.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
    pvTrans.setTextColor(p.transColor());
    int bg = p.bgAlpha();
    // Maps the 0–90 % setting to alpha 48–234. For example, 50 gives 50 * 207 / 100 + 48 = 151, so
    // even 0 % keeps a faint backdrop.
    pvBg.setColor(Color.argb(bg * 207 / 100 + 48, 0, 0, 0));
  }

  /** 各语种预览例句。 */
  private static String sample(String code) {
    // Unknown codes, including "en", fall through to the English sentence.
    switch (code) {
      case "zh": return "很高兴见到您，我们开始吧。";
      case "ja": return "お会いできてうれしいです。始めましょう。";
      case "ko": return "만나서 반갑습니다. 시작하겠습니다.";
      case "ru": return "Рад вас видеть, давайте начнём.";
      case "uk": return "Радий вас бачити, почнімо.";
      case "fr": return "Ravi de vous voir, commençons.";
      case "de": return "Schön, Sie zu sehen. Fangen wir an.";
      case "es": return "Encantado de verle, empecemos.";
      case "it": return "Piacere di vederla, cominciamo.";
      case "pt": return "Prazer em vê-lo, vamos começar.";
      case "tr": return "Sizi gördüğüme sevindim, başlayalım.";
      case "vi": return "Rất vui được gặp bạn, chúng ta bắt đầu nhé.";
      case "id": return "Senang bertemu Anda, mari kita mulai.";
      default:   return "Nice to meet you, let's get started.";   // en 兜底
    }
  }

  private GradientDrawable round(int color, int dp) {
    GradientDrawable d = new GradientDrawable(); d.setColor(color);
    d.setCornerRadius(dp(dp)); return d;
  }

  private LinearLayout card(LinearLayout parent, String title) {
    // A titled card gets a small caption with a 20 dp gap above it and only 6 dp between caption
    // and box; an untitled card gets a 14 dp gap.
    if (title != null) { TextView h = text(title, 13, SUB);
      h.setPadding(dp(4), 0, 0, 0); parent.addView(h, mw(20)); }
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(16), dp(10), dp(16), dp(14));
    box.setBackground(round(CARD, 14));
    parent.addView(box, mw(title != null ? 6 : 14));
    return box;
  }

  /**
   * The thumb and track are tinted with the accent color when checked and grey otherwise. The
   * callback gets each new checked state.
   */
  private View sw(String label, boolean on, final BoolCb cb) {
    Switch s = new Switch(this); s.setText(label); s.setTextColor(TXT);
    s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); s.setChecked(on);
    s.setPadding(0, dp(8), 0, dp(8));
    s.setThumbTintList(new ColorStateList(
      new int[][]{{android.R.attr.state_checked}, {}},
      new int[]{ACC, 0xFFBBBBBB}));
    s.setTrackTintList(new ColorStateList(
      new int[][]{{android.R.attr.state_checked}, {}},
      new int[]{0x99E8B36B, 0x55FFFFFF}));
    s.setOnCheckedChangeListener((b, v) -> cb.on(v)); return s;
  }

  private interface BoolCb { void on(boolean v); }
  private interface IntCb { void on(int v); }
  /**
   * Adapts the spinner listener to a single int callback that receives the adapter position; an
   * empty selection is ignored.
   */
  private static final class Sel implements AdapterView.OnItemSelectedListener {
    final IntCb cb; Sel(IntCb cb) { this.cb = cb; }
    @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { cb.on(pos); }
    @Override public void onNothingSelected(AdapterView<?> p) {}
  }

  /**
   * Stopping goes through an intent action to the service instead of stopService.
   */
  private void stopCaptions() {
    startService(new Intent(this, CaptionService.class).setAction(CaptionService.A_STOP));
  }

  /** 按钮文案：运行中→停止字幕；未运行→开启字幕。 */
  private void refreshBtn() {
    // The null check covers calls from the poll and onResume while the login form, which has no
    // start button, is showing.
    if (startBtn != null) startBtn.setText(L.t(CaptionService.running ? "stop" : "start"));
  }

  /** 主界面顶部显示余额/用量（/api/me）。 */
  private void loadAccount() {
    // Skips the request when logged out or when the account line does not exist yet.
    final String tk = p.token(); if (tk.isEmpty() || acct == null) return;
    new Thread(new Runnable() { @Override public void run() {
      try {
        JSONObject o = Api.post("/api/me", tk, null);
        final String info;
        // A non-null balance is shown with two decimals in US format, for example 3.5 becomes
        // "3.50". Otherwise usage against the monthly limit is shown.
        if (!o.isNull("balance") && o.has("balance"))
          info = L.f("acct_balance", String.format(Locale.US, "%.2f",
            o.optDouble("balance", 0)));
        else {
          JSONObject lim = o.optJSONObject("limits"), usg = o.optJSONObject("month");
          // Usage is read from "month" first, then from "usage".
          if (usg == null) usg = o.optJSONObject("usage");
          // Seconds are converted to whole minutes with rounding: 150 s gives 2.5, which rounds to
          // 3.
          long used = usg == null ? 0 : Math.round(usg.optDouble("sonioxSeconds", 0) / 60);
          // A limit of 0 or a missing limit is shown as the unlimited text instead of a number.
          long cap = lim == null ? 0 : lim.optLong("monthlySonioxMinutes", 0);
          info = L.f("acct_usage",
            used + " / " + (cap > 0 ? String.valueOf(cap) : L.t("unlimited")));
        }
        final String line = p.email() + "\n" + info;
        ui.post(new Runnable() { @Override public void run() { if (acct != null) acct.setText(line); }});
      } catch (Api.ApiError e) {
        // A 401 clears the login and rebuilds on the main thread, which brings back the login
        // form. Other API errors show their message under the email.
        if (e.status == 401) ui.post(new Runnable() { @Override public void run() { p.logout(); build(); }});
        else { final String m = e.getMessage();
               ui.post(new Runnable() { @Override public void run() {
                 if (acct != null) acct.setText(p.email() + "\n" + m); }}); }
      } catch (Exception ignored) { }
    }}).start();
  }

  /* ================= 启动 ================= */

  private boolean pendingStart;

  private void start() {
    // The overlay permission is checked first; the flow only goes on through pendingStart when the
    // user comes back.
    if (!Settings.canDrawOverlays(this)) {
      new AlertDialog.Builder(this).setMessage(L.t("need_overlay"))
        .setPositiveButton(L.t("go"), (d, w) -> {
          pendingStart = true;
          startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getPackageName())));
        }).setNegativeButton(L.t("cancel"), null).show();
      return;
    }
    ArrayList<String> need = new ArrayList<String>();
    // Microphone permission is requested in both capture modes, and a refusal stops the start in
    // onRequestPermissionsResult.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
      need.add(Manifest.permission.RECORD_AUDIO);
    // Android 13+ 须授予通知权限，前台服务通知才会显示（最多问一次）
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
             != PackageManager.PERMISSION_GRANTED
        && !p.sp.getBoolean("askedNotif", false)) {
      need.add(Manifest.permission.POST_NOTIFICATIONS);
      p.put("askedNotif", true);
    }
    // The flow stops here, and onRequestPermissionsResult calls start() again, which re-runs every
    // check.
    if (!need.isEmpty()) { requestPermissions(need.toArray(new String[0]), REQ_PERMS); return; }
    // Mic mode needs no projection token, so the service starts at once with null data and code 0.
    if (p.mic()) launch(null, 0);
    else if (!p.sp.getBoolean("captureHintShown", false)) {
      new AlertDialog.Builder(this).setMessage(L.t("capture_hint"))
        .setPositiveButton(L.t("ok"), (d, w) -> { p.put("captureHintShown", true); askCapture(); })
        .show();
    } else askCapture();
  }

  private void askCapture() {
    MediaProjectionManager mpm =
      (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    // API34+：使用默认显示屏的捕获配置
    startActivityForResult(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? Api34.captureIntent(mpm) : mpm.createScreenCaptureIntent(), REQ_CAPTURE);
  }

  /**
   * A missing microphone permission ends the flow with a toast. Otherwise start() runs again and
   * the notification request, already flagged as asked, is not repeated.
   */
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    if (req == REQ_PERMS && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) { Toast.makeText(this, L.t("need_mic"),
      Toast.LENGTH_LONG).show(); return; }
    if (req == REQ_PERMS) start();
  }

  @Override protected void onActivityResult(int req, int code, Intent data) {
    super.onActivityResult(req, code, data);
    // A refused or cancelled capture prompt returns a result other than RESULT_OK, so nothing is
    // launched.
    if (req == REQ_CAPTURE && code == Activity.RESULT_OK && data != null)
      launch(data, code);
  }

  /**
   * The mic extra is true exactly when no projection data is passed; code carries the capture
   * result for media mode.
   */
  private void launch(Intent mpData, int code) {
    Intent svc = new Intent(this, CaptionService.class)
      .setAction(CaptionService.A_START)
      .putExtra("mic", mpData == null)
      .putExtra("code", code);
    if (mpData != null) svc.putExtra("data", mpData);
    // Started as a foreground service. The label is refreshed after 600 ms, and the task goes to
    // the back so the overlay captions show over other apps.
    startForegroundService(svc);
    ui.postDelayed(refreshR, 600);
    moveTaskToBack(true); // 退到后台
  }

  /* ================= UI 辅助 ================= */

  private LinearLayout column() {
    // Also paints the status and navigation bars in the background color, and returns the inner
    // column that callers fill.
    ScrollView sv = new ScrollView(this); sv.setBackgroundColor(BG);
    getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(20); c.setPadding(pad, pad, pad, dp(40)); sv.addView(c);
    setContentView(sv); return c;
  }

  private TextView heading(String s) {
    TextView t = text(s, 24, TXT); t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, 0, 0, dp(8)); return t;
  }

  private TextView label(String s) {
    TextView t = text(s, 15, TXT); t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setPadding(0, dp(16), 0, dp(2)); return t;
  }

  private TextView text(String s, float sp, int color) {
    TextView t = new TextView(this); t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
    t.setLineSpacing(0, 1.15f); return t;
  }

  private Spinner spinner(String[] items, String first) {
    ArrayList<String> all = new ArrayList<String>();
    if (first != null) all.add(first);
    for (String s : items) all.add(s);
    Spinner s = new Spinner(this);
    ArrayAdapter<String> a = new ArrayAdapter<String>(this,
      android.R.layout.simple_spinner_item, all);
    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(a); return s;
  }

  private CheckBox check(String label, boolean on, final BoolCb cb) {
    CheckBox c = new CheckBox(this); c.setText(label); c.setChecked(on);
    c.setOnCheckedChangeListener((b, v) -> cb.on(v)); return c;
  }

  /**
   * The SeekBar runs from 0 to max - min and min is added back. For font (10–40) with value 18,
   * the bar has max 30 and progress 8.
   */
  private View seek(String name, final int min, int max, int value,
                    final String key, final String unit) {
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    final TextView l = label(name + "：" + value + unit); l.setTypeface(Typeface.DEFAULT);
    SeekBar sb = new SeekBar(this);
    sb.setProgressTintList(ColorStateList.valueOf(ACC));
    sb.setThumbTintList(ColorStateList.valueOf(ACC));
    sb.setMax(max - min); sb.setProgress(value - min);
    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar b, int prog, boolean fromUser) {
        l.setText(name + "：" + (min + prog) + unit);
        // Only user drags are saved, so the initial setProgress call updates the label without
        // writing the preference.
        if (fromUser) { p.put(key, min + prog); preview(); }
      }
      @Override public void onStartTrackingTouch(SeekBar b) {}
      @Override public void onStopTrackingTouch(SeekBar b) {}
    });
    col.addView(l); col.addView(sb, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return col;
  }

  private LinearLayout.LayoutParams mw(int topDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.topMargin = dp(topDp); return lp;
  }
  /**
   * Rounds to the nearest pixel: at density 2.75, dp(14) is 38.5 + 0.5, which truncates to 39.
   */
  private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
