/*
 * Setup screen for the app's input method. It walks the user through enabling it in system
 * settings, making it the current keyboard, and trying it in a text field, followed by a note on
 * translation that depends on whether a login token is stored. The whole view tree is rebuilt on
 * resume and whenever the window regains focus, so each step's check mark reflects the current
 * system state. When launched with the "mic" extra and without microphone permission, it first
 * asks for that permission and closes itself once it is granted. All visible text is chosen from
 * Chinese, Russian and English variants by tt.
 */
package ru.evrenex.echo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Экран настройки клавиатуры MostEcho: включить её, выбрать и попробовать.
 */
public class ImeSetupActivity extends Activity {

    // цвета экрана
    private static final int BG = 0xFF14161A;
    /**
     * ARGB colours used for the card background, main text, secondary text, buttons and completed
     * steps.
     */
    private static final int CARD = 0xFF22252B;
    private static final int TEXT = 0xFFF1F2F4;
    private static final int SUB = 0xFF9AA1AD;
    private static final int BLUE = 0xFF2F6BFF;
    private static final int OK = 0xFF34C759;

    /**
     * Replaced on every build(). step() adds cards to it, so it must only be called inside build()
     * after box is set.
     */
    private LinearLayout box;

    /**
     * Returns the Russian or English text when L.uiLang() reports "ru" or "en", and the Chinese
     * text for any other value.
     */
    private static String tt(String zh, String ru, String en) {
        String l = L.uiLang();
        return "ru".equals(l) ? ru : "en".equals(l) ? en : zh;
    }

    /**
     * Converts dp to pixels with the display metrics, truncating toward zero.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            getResources().getDisplayMetrics());
    }

    /**
     * Filled rounded rectangle whose corner radius is given in dp.
     */
    private GradientDrawable bg(int color, float r) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(r));
        return gd;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        MostEchoIME.loadEngine(this);
        // открыты ради микрофона — сразу спрашиваем разрешение
        if (getIntent() != null && getIntent().getBooleanExtra("mic", false)
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 is the one matched in onRequestPermissionsResult.
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, 3);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Only a grant of the first requested permission is handled. A denial leaves the screen
        // open without any message.
        if (code == 3 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,
                "可以了，回到聊天框点「🎤 说话」 / Готово, вернитесь и нажмите «🎤»",
                Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        build();     // вернулись из системного раздела — перерисовать галочки
    }

    @Override public void onWindowFocusChanged(boolean f) {
        super.onWindowFocusChanged(f);
        // Also rebuilds when focus returns without a resume, such as after the input method picker
        // dialog from step 2 is dismissed.
        if (f) build();
    }

    private boolean enabled() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return false;
        for (InputMethodInfo im : imm.getEnabledInputMethodList()) {
            // True if any enabled input method belongs to this app's package.
            if (im.getPackageName().equals(getPackageName())) return true;
        }
        return false;
    }

    private boolean selected() {
        String current = Settings.Secure.getString(getContentResolver(),
            Settings.Secure.DEFAULT_INPUT_METHOD);
        // The setting holds a "package/class" id, so a prefix match on this package plus "/" means
        // one of its input methods is the default.
        return current != null && current.startsWith(getPackageName() + "/");
    }

    private TextView txt(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setLineSpacing(0f, 1.15f);
        return t;
    }

    /**
     * Creates a fresh scroll view and container on every call and installs it with setContentView,
     * replacing the previous screen.
     */
    private void build() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(28), dp(20), dp(28));
        sv.addView(box);

        TextView back = txt("‹ " + tt("返回", "Назад", "Back"), 15f, BLUE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); } 
        });
        box.addView(back);

        TextView h = txt(tt("MostEcho 三语输入法", "Клавиатура MostEcho", "MostEcho keyboard"),
            24f, TEXT);
        h.setPadding(0, dp(14), 0, dp(6));
        box.addView(h);

        box.addView(txt(tt(
            "在微信、WhatsApp、Telegram 等任何 App 里打字：打中文拼音，下面马上出俄语 / 英语译文，按 ↩ 直接发出译文。顶部点 Ру / En / 中 换语言，刚发出的一句也会跟着换。",
            "Пишите в любом приложении (WhatsApp, Telegram, WeChat…): набирайте текст — ниже сразу появляется перевод, ↩ отправляет перевод. Кнопки Ру / En / 中 сверху меняют язык, даже для только что отправленной фразы.",
            "Type in any app (WhatsApp, Telegram, WeChat…): the translation appears right below as you type, and ↩ sends the translation. Tap Ру / En / 中 at the top to switch languages, even for the line you just sent."),
            14.5f, SUB));

        // Read once per build and passed to step() as each step's done flag.
        boolean en = enabled(), sel = selected();
        step(1, tt("在系统设置里打开「MostEcho 输入法」",
                "Включите «MostEcho» в настройках клавиатуры",
                "Turn on “MostEcho” in keyboard settings"),
            tt("系统会提示“此输入法可能会收集您输入的所有文字”，这是安卓对所有第三方输入法的统一提示。MostEcho 只在你选择翻译时，把要翻译的那句话发到我们的服务器；密码框、数字框不会翻译。",
               "Android предупредит, что клавиатура может собирать вводимый текст — так он пишет для любой сторонней клавиатуры. MostEcho отправляет на сервер только фразы, которые вы переводите; пароли и числа не переводятся.",
               "Android warns that any third-party keyboard may collect what you type. MostEcho only sends the sentence you choose to translate to our server; password and number fields are never translated."),
            en, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Opens the system screen where input methods are enabled.
                    startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
                }
            });
        step(2, tt("切换成 MostEcho 输入法",
                "Выберите MostEcho как клавиатуру",
                "Switch to the MostEcho keyboard"),
            tt("以后在任何输入框里，按键盘上的 🌐 或长按空格，就能在 MostEcho 和你原来的输入法之间切换。",
               "Потом в любом поле ввода нажмите 🌐 или удерживайте пробел, чтобы переключаться между MostEcho и обычной клавиатурой.",
               "Later, tap 🌐 or long-press space in any text field to switch between MostEcho and your usual keyboard."),
            sel, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Shows the system dialog for choosing the current input method.
                    if (imm != null) imm.showInputMethodPicker();
                }
            });

        TextView try3 = txt("3  " + tt("在这里试一试", "Попробуйте здесь", "Try it here"),
            16f, TEXT);
        try3.setPadding(0, dp(22), 0, dp(8));
        box.addView(try3);
        // поле, чтобы попробовать клавиатуру прямо здесь
        EditText tryBox = new EditText(this);
        tryBox.setHint(tt("例：打 mingtian fa yangpin",
                "Например: наберите «завтра отправим образцы»",
                "e.g. type “we ship samples tomorrow”"));
        tryBox.setTextColor(TEXT);
        tryBox.setHintTextColor(SUB);
        tryBox.setBackground(bg(CARD, 12f));
        tryBox.setPadding(dp(14), dp(12), dp(14), dp(12));
        tryBox.setMinLines(3);
        tryBox.setGravity(Gravity.TOP);
        box.addView(tryBox, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // не вошли — предупреждаем, что перевод доступен только после входа
        if (new Prefs(this).token().isEmpty()) {
            TextView hint = txt(tt(
                "提示：还没登录。键盘可以当普通输入法用，登录后才能翻译（用的是同一账号的余额，文字翻译 ¥0.2/千字）。",
                "Вы не вошли в аккаунт. Клавиатура работает как обычная; перевод — после входа (с баланса аккаунта).",
                "You're not logged in. The keyboard works as a normal keyboard; translation needs login (uses your account balance)."),
                13f, 0xFFFFB020);
            hint.setPadding(0, dp(10), 0, 0);
            box.addView(hint);
        } else {
            TextView hint = txt(tt(
                "翻译用你 MostEcho 账号的余额：文字翻译 ¥0.2/千字，和 App 里一样。",
                "Перевод списывается с баланса аккаунта MostEcho, как в приложении.",
                "Translation uses your MostEcho balance, same price as in the app."),
                13f, SUB);
            hint.setPadding(0, dp(10), 0, 0);
            box.addView(hint);
        }
        setContentView(sv);
    }

    /**
     * Adds one numbered card to box. A completed step shows a check mark, a green title and a grey
     * "done" button. The button keeps its listener even when done, so it still opens the same
     * system screen.
     */
    private void step(int n, String title, String desc, boolean done,
                      View.OnClickListener go) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(bg(CARD, 14f));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The top margin separates consecutive cards and the elements above them.
        lp.setMargins(0, dp(16), 0, 0);

        TextView t = txt((done ? "✓  " : (n + "  ")) + title, 16f, done ? OK : TEXT);
        card.addView(t);
        TextView d = txt(desc, 13f, SUB);
        d.setPadding(0, dp(6), 0, dp(10));
        card.addView(d);
        TextView btn = txt(done
            ? tt("已完成", "Готово", "Done")
            : tt("去设置", "Открыть", "Open"), 15f, 0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(bg(done ? 0xFF3A3E46 : BLUE, 10f));
        btn.setPadding(0, dp(10), 0, dp(10));
        btn.setOnClickListener(go);
        card.addView(btn, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        box.addView(card, lp);
    }
}
