/*
 * Wraps the private "echo" SharedPreferences in typed getters that supply defaults and setters
 * that write through apply(). Each getter reads live, so a value stored by put or login shows up
 * on the next read.
 */
package ru.evrenex.echo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/** Shared config: token/account, direction, display, overlay style. */
final class Prefs {
    /**
     * Palette used when no hue is stored, indexed through colorIdx.
     */
    static final int[] TCOLORS = {0xFFE8B36B, 0xFFEDDEBD, 0xFFE6E6E6, 0xFF9ECCAD, 0xFF9EC2E6, 0xFFE0A8B3};
    final SharedPreferences sp;

    Prefs(Context c) { sp = c.getSharedPreferences("echo", Context.MODE_PRIVATE); }

    String token() { return sp.getString("token", ""); }
    String email() { return sp.getString("email", ""); }
    void login(String token, String email) { sp.edit().putString("token", token).putString("email", email).apply(); }
    /**
     * Only the token is removed, so email() still returns the last address after logout.
     */
    void logout() { sp.edit().remove("token").apply(); }

    String target() { return sp.getString("target", L.uiLang()); }
    /**
     * With no stored value, the second language pairs with the target: zh gives ru, ru gives zh,
     * and anything else gives an empty string.
     */
    String second() {
        String t = target();
        return sp.getString("second", "zh".equals(t) ? "ru" : "ru".equals(t) ? "zh" : "");
    }
    boolean mic() { return sp.getBoolean("mic", false); }
    boolean showOrig() { return sp.getBoolean("showOrig", true); }
    boolean refine() { return sp.getBoolean("refine", false); }

    int fontSp() { return sp.getInt("font", 18); }
    int bgAlpha() { return sp.getInt("bg", 60); }
    int lines() { return sp.getInt("lines", 2); }
    static int hueColor(float deg) { return Color.HSVToColor(new float[]{deg, 0.45f, 0.95f}); }
    /**
     * Clamps the stored index, e.g. 9 becomes 5 and -2 becomes 0, so a stale value never overruns
     * TCOLORS.
     */
    int colorIdx() { return Math.max(0, Math.min(TCOLORS.length - 1, sp.getInt("tcolor", 0))); }
    int hue() { return sp.getInt("thue", -1); }
    /**
     * A stored hue of 0 or more overrides the palette, while the default -1 falls back to TCOLORS.
     */
    int transColor() { int h = hue(); return h >= 0 ? hueColor(h) : TCOLORS[colorIdx()]; }

    void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    void put(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    void put(String k, int v) { sp.edit().putInt(k, v).apply(); }
    int getInt(String k, int d) { return sp.getInt(k, d); }
}
