/*
 * Floating caption window over other apps (TYPE_APPLICATION_OVERLAY), drawn like MainActivity's
 * preview card from Prefs (font, background darkness, translation colour, original line). Dragging
 * moves it, dragging ◢ resizes it, and both are kept in Prefs. A tap shows the button row (font,
 * darkness, original, pause, lock, close); when locked the window lets touches through.
 */
package ru.evrenex.echo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

final class Overlay {
  interface Callbacks {
    void togglePause();
    boolean paused();
    void lockChanged(boolean locked);
    void settingsChanged();
    void stopAll();
  }

  private final Context ctx;
  private final Prefs p;
  private final Callbacks cb;
  private final WindowManager wm;
  private final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
  private final GradientDrawable bg = new GradientDrawable();
  private LinearLayout root, rows, bar;
  private TextView status, pauseBtn, grip;
  private boolean shown, locked, persist;

  Overlay(Context c, Prefs prefs, Callbacks callbacks) {
    ctx = c; p = prefs; cb = callbacks;
    wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
  }

  void show() {
    if (shown) return;
    root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(14), dp(10), dp(14), dp(6));
    bg.setCornerRadius(dp(14)); root.setBackground(bg);
    status = text("", 12, 0xFF9AA0A8); root.addView(status);
    rows = new LinearLayout(ctx); rows.setOrientation(LinearLayout.VERTICAL);
    root.addView(rows);
    bar = new LinearLayout(ctx); bar.setVisibility(View.GONE);
    button("A+", v -> { p.put("font", p.fontSp() >= 40 ? 10 : p.fontSp() + 2); restyle(); });
    button("◐", v -> { p.put("bg", p.bgAlpha() >= 90 ? 0 : p.bgAlpha() + 15); restyle(); });
    button("原", v -> { p.put("showOrig", !p.showOrig()); restyle(); });
    pauseBtn = button("", v -> { cb.togglePause(); refreshPause(); });
    button("🔒", v -> setLocked(true));
    button("✕", v -> cb.stopAll());
    refreshPause();
    LinearLayout bottom = new LinearLayout(ctx); bottom.setGravity(Gravity.CENTER_VERTICAL);
    bottom.addView(bar, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    grip = text("◢", 16, 0xFFE8B36B); bottom.addView(grip);
    root.addView(bottom);
    grip.setOnTouchListener(new Drag(true));
    root.setOnTouchListener(new Drag(false));

    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    lp.format = PixelFormat.TRANSLUCENT;
    lp.gravity = Gravity.TOP | Gravity.START;
    lp.x = p.getInt("ovX", 0); lp.y = p.getInt("ovY", dp(80));
    lp.width = p.getInt("ovW", MATCH_PARENT); lp.height = p.getInt("ovH", WRAP_CONTENT);
    flags();
    restyle();
    wm.addView(root, lp);
    shown = true;
  }

  void hide() {
    if (!shown) return;
    shown = false;
    try { wm.removeView(root); } catch (RuntimeException ignored) { }
  }

  /** Строки из Captions.view: [верхняя, нижняя]. */
  void render(List<String[]> pairs) {
    if (!shown) return;
    rows.removeAllViews();
    int fs = p.fontSp();
    for (String[] r : pairs) {
      if (!r[0].isEmpty()) rows.addView(text(r[0], fs * 0.78f, 0xDDE0E0E0));
      TextView t = text(r[1], fs, p.transColor()); t.setTypeface(Typeface.DEFAULT_BOLD);
      rows.addView(t);
    }
    // A temporary status gives way to the captions once there are any.
    if (!persist && !pairs.isEmpty()) status.setVisibility(View.GONE);
  }

  void setStatus(String text, boolean persist) {
    if (!shown) return;
    this.persist = persist;
    status.setText(text);
    status.setVisibility(View.VISIBLE);
  }

  boolean locked() { return locked; }

  void setLocked(boolean on) {
    if (locked == on) return;
    locked = on;
    if (on) { bar.setVisibility(View.GONE); Toast.makeText(ctx, L.t("locked_toast"), Toast.LENGTH_LONG).show(); }
    if (shown) { flags(); wm.updateViewLayout(root, lp); }
    cb.lockChanged(on);
  }

  void refreshPause() { if (pauseBtn != null) pauseBtn.setText(cb.paused() ? "▶" : "⏸"); }

  private void flags() {
    lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | (locked ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0);
  }

  /** Те же формулы, что у превью в MainActivity. */
  private void restyle() {
    bg.setColor(Color.argb(p.bgAlpha() * 207 / 100 + 48, 0, 0, 0));
    cb.settingsChanged();
  }

  /** Перетаскивание: окно целиком или ◢ — размер; короткое касание показывает кнопки. */
  private final class Drag implements View.OnTouchListener {
    final boolean resize;
    float sx, sy; int ox, oy, ow, oh; boolean moved;
    Drag(boolean r) { resize = r; }
    @Override public boolean onTouch(View v, MotionEvent e) {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          sx = e.getRawX(); sy = e.getRawY(); ox = lp.x; oy = lp.y;
          ow = root.getWidth(); oh = root.getHeight(); moved = false; return true;
        case MotionEvent.ACTION_MOVE:
          int dx = (int) (e.getRawX() - sx), dy = (int) (e.getRawY() - sy);
          if (Math.abs(dx) + Math.abs(dy) > dp(6)) moved = true;
          if (!moved) return true;
          if (resize) { lp.width = Math.max(dp(160), ow + dx); lp.height = Math.max(dp(60), oh + dy); }
          else { lp.x = ox + dx; lp.y = oy + dy; }
          if (shown) wm.updateViewLayout(root, lp);
          return true;
        case MotionEvent.ACTION_UP:
          if (moved) {
            if (resize) { p.put("ovW", lp.width); p.put("ovH", lp.height); }
            else { p.put("ovX", lp.x); p.put("ovY", lp.y); }
          } else if (!resize) bar.setVisibility(bar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
          return true;
      }
      return false;
    }
  }

  private TextView button(String s, View.OnClickListener l) {
    TextView t = text(s, 16, 0xFFF2F2F2); t.setPadding(dp(10), dp(6), dp(10), dp(6));
    t.setOnClickListener(l); bar.addView(t); return t;
  }

  private TextView text(String s, float sp, int color) {
    TextView t = new TextView(ctx); t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
    t.setLineSpacing(0, 1.15f); return t;
  }

  private int dp(float v) { return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f); }
}
