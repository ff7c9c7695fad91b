/*
 * Holds the app's interface strings in a static table, with each key mapped to three translations
 * in a fixed column order: Chinese, Russian, English. The static initializer fills the table once
 * when the class loads, and after that the table is only read. Each lookup picks the column from
 * the device's default locale at call time, so a locale change shows up on the next call. The
 * class also keeps the caption target languages as two parallel arrays of codes and native display
 * names, which can be searched by code.
 */
package ru.evrenex.echo;

import java.util.HashMap;
import java.util.Locale;

final class L {
  /**
   * Each value is a three-element array whose position must equal what idx() returns. If a key is
   * added twice, HashMap.put keeps only the later entry.
   */
  private static final HashMap<String, String[]> T = new HashMap<>();

  /**
   * The parameter order defines the column order, so swapping zh and ru here would show every
   * string in the wrong language.
   */
  private static void add(String key, String zh, String ru, String en){
    T.put(key, new String[]{zh, ru, en});
  }
  static {
    add("title", "MostEcho 悬浮字幕", "MostEcho · Плавающие субтитры", "MostEcho Floating Captions");
    add("intro", "打开后，字幕小窗浮在任何 App 上面。手机里播放的视频、语音条、网课的声音都会实时识别，并翻译成双语字幕。",
        "Окно субтитров плавает поверх любых приложений. Звук видео, голосовых сообщений и онлайн-уроков на телефоне распознаётся и переводится в реальном времени.",
        "A small caption window floats over any app. Sound from videos, voice messages and online classes on your phone is recognized and translated live.");
    add("email", "邮箱", "Эл. почта", "Email");
    add("password", "密码（至少 6 位）", "Пароль (не менее 6 символов)", "Password (6+ characters)");
    add("login", "登录", "Войти", "Log in");
    add("register", "注册新账号", "Регистрация", "Create account");
    add("forgot", "忘记密码请联系客服：微信 SUPPORT01，Telegram @support_example",
        "Забыли пароль? Напишите нам: Telegram @support_example, WeChat SUPPORT01",
        "Forgot password? Contact us: Telegram @support_example, WeChat SUPPORT01");
    add("logout", "退出登录", "Выйти", "Log out");
    add("net_err", "连不上服务器，请检查网络", "Нет связи с сервером, проверьте интернет",
        "Can't reach the server, check your network");
    add("loading", "请稍候…", "Подождите…", "Please wait…");
    // The %1$s placeholder takes any object through its toString, so the caller can pass either a
    // number or a ready-made text. f is the way to fill it; t alone returns the raw placeholder.
    add("acct_usage", "本月同传 %1$s 分钟", "Синхронный перевод в этом месяце: %1$s мин",
        "Live translation this month: %1$s min");
    add("unlimited", "不限", "без лимита", "unlimited");
    // The currency sign is the same in all three columns, and only the amount passed to f changes.
    // For example, f("acct_balance", "12.50") under an English locale gives "Balance ¥12.50".
    add("acct_balance", "余额 ¥%1$s", "Баланс ¥%1$s", "Balance ¥%1$s");
    add("retry", "重试", "Повторить", "Retry");
    add("target", "字幕翻译成", "Переводить субтитры на", "Translate captions into");
    add("second", "原文已经是这个语言时，翻成", "Если речь уже на этом языке, переводить на", "If speech is already in that language, translate into");
    add("none", "不翻译", "Не переводить", "Don't translate");
    add("source", "听哪里的声音", "Источник звука", "Listen to");
    add("src_media", "手机里播放的声音（视频、语音条、网课）", "Звук телефона (видео, голосовые, уроки)",
        "Phone audio (videos, voice messages, classes)");
    add("src_mic", "麦克风（现场说话、开免提的电话）", "Микрофон (живая речь, звонок на громкой связи)",
        "Microphone (people nearby, speakerphone calls)");
    add("show_orig", "显示原文（双语字幕）", "Показывать оригинал (двуязычные субтитры)",
        "Show original (bilingual captions)");
    add("refine", "大模型精修译文（更准，会用掉翻译字数）", "Улучшать перевод ИИ (точнее, расходует лимит символов)",
        "Polish with AI (more accurate, uses character quota)");
    add("font", "字号", "Размер шрифта", "Font size");
    add("opacity", "背景深浅", "Затемнение фона", "Background darkness");
    add("lines", "显示几句", "Сколько фраз показывать", "Sentences shown");
    add("cap_title", "字幕显示", "Субтитры", "Captions");
    add("seg_mic", "听身边的声音", "Звук рядом", "Sound around me");
    add("seg_media", "手机里的视频", "Звук телефона", "Phone audio");
    add("hint_mic", "用麦克风听现场说话、开免提的电话。", "Микрофон: живая речь рядом, звонок на громкой связи.",
        "Microphone: people nearby, speakerphone calls.");
    add("hint_media", "听手机里播放的视频、语音条、网课。", "Видео, голосовые и онлайн-уроки на телефоне.",
        "Videos, voice messages and classes playing on your phone.");
    add("help", "使用说明", "Как пользоваться", "How to use");
    add("my_lang", "我的语言（字幕）", "Мой язык (субтитры)", "My language (captions)");
    add("their_lang", "对方的语言", "Язык собеседника", "Their language");
    add("style", "字幕样式", "Вид субтитров", "Caption style");
    add("show_orig2", "显示原文", "Показывать оригинал", "Show original");
    add("refine2", "AI 精修译文", "Улучшать перевод ИИ", "Polish with AI");
    add("color", "译文颜色", "Цвет перевода", "Translation color");
    add("color_hint", "点色点，或在彩色条上左右滑动自己选", "Выберите кружок или проведите по цветной шкале",
        "Tap a dot, or slide along the color bar");
    add("start", "▶ 开始悬浮字幕", "▶ Включить субтитры", "▶ Start floating captions");
    add("stop", "■ 关闭悬浮字幕", "■ Выключить субтитры", "■ Stop floating captions");
    // The embedded "\n\n" splits the text into a usage paragraph and a limitations paragraph
    // wherever the text is shown with line breaks.
    add("tips", "用法：拖动字幕可以移动位置，拖右下角 ◢ 可以改大小，点一下字幕出现按钮（字号、深浅、原文、暂停、锁定、关闭）。锁定后手指可以点到下面的 App，在通知栏点“解锁”或重新打开本 App 就能解锁。\n\n说明：手机系统不允许任何 App 录电话和微信/Telegram 实时通话的声音，这时请开免提并选“麦克风”。少数 App（部分会员视频、音乐）禁止被录音，字幕会没有声音。",
        "Как пользоваться: перетащите субтитры, чтобы переместить; тяните ◢ в углу, чтобы изменить размер; нажмите на субтитры — появятся кнопки (шрифт, фон, оригинал, пауза, блокировка, закрыть). В режиме блокировки нажатия проходят в приложение под окном; разблокировать можно из уведомления или открыв это приложение.\n\nВажно: система не позволяет приложениям записывать звук телефонных звонков и звонков WeChat/Telegram — включите громкую связь и выберите «Микрофон». Некоторые приложения (платное видео, музыка) запрещают запись звука.",
        "How to use: drag the captions to move them, drag ◢ in the corner to resize, tap the captions to show buttons (size, background, original, pause, lock, close). When locked, taps go through to the app below; unlock from the notification or by opening this app.\n\nNote: Android does not let any app record phone calls or WeChat/Telegram calls — use speakerphone and choose \"Microphone\". Some apps (paid video, music) block audio capture.");
    add("need_overlay", "需要打开“显示在其他应用上层”权限，字幕才能浮在别的 App 上面。接下来会打开设置页，请把 MostEcho字幕 的开关打开，再回来点开始。",
        "Нужно разрешение «Поверх других приложений», чтобы субтитры были видны в любом приложении. Сейчас откроются настройки — включите MostEcho и вернитесь.",
        "Captions need the \"Display over other apps\" permission. Settings will open — turn it on for MostEcho, then come back and tap Start.");
    add("need_mic", "需要录音权限才能识别声音", "Нужно разрешение на запись звука",
        "Audio permission is needed to recognize speech");
    add("go", "去打开", "Открыть", "Open settings");
    add("cancel", "取消", "Отмена", "Cancel");
    add("capture_hint", "接下来手机会问“要开始录制或投放吗”，请选“整个屏幕”并点“开始”。App 只听声音，不保存画面。",
        "Сейчас телефон спросит про запись экрана — выберите «Весь экран» и нажмите «Начать». Приложение слушает только звук и не сохраняет изображение.",
        "Your phone will ask to start recording or casting — choose \"Entire screen\" and tap Start. Only the sound is used; nothing on screen is saved.");
    add("ok", "知道了", "Понятно", "OK");
    add("st_connecting", "正在连接…", "Подключение…", "Connecting…");
    add("st_listen_media", "正在听手机声音…", "Слушаю звук телефона…", "Listening to phone audio…");
    add("st_listen_mic", "正在听麦克风…", "Слушаю микрофон…", "Listening to the microphone…");
    add("st_paused", "已暂停", "Пауза", "Paused");
    add("st_reconnect", "网络断了，正在重连…", "Нет сети, переподключаюсь…", "Connection lost, reconnecting…");
    add("st_silent", "没有听到声音。如果正在播放，可能这个 App 不允许被录音，可以改用“麦克风”。",
        "Звука нет. Если что-то играет, возможно, приложение запрещает запись — попробуйте «Микрофон».",
        "No sound yet. If something is playing, that app may block capture — try \"Microphone\".");
    add("locked_toast", "字幕已锁定，手指可以点到下面的 App。在通知栏点“解锁”。",
        "Субтитры закреплены, нажатия проходят насквозь. Разблокировать — в уведомлении.",
        "Captions locked; taps go through. Unlock from the notification.");
    add("n_title", "悬浮字幕正在运行", "Субтитры включены", "Floating captions are on");
    add("n_pause", "暂停", "Пауза", "Pause");
    add("n_resume", "继续", "Продолжить", "Resume");
    add("n_lock", "锁定", "Закрепить", "Lock");
    add("n_unlock", "解锁", "Разблокировать", "Unlock");
    add("n_stop", "关闭", "Закрыть", "Stop");
    add("quota", "额度已用完", "Лимит исчерпан", "Quota used up");
  }

  /**
   * LANG_CODES and LANG_NAMES are read by the same index and both hold 19 entries. A language must
   * be added to both arrays at the same position, or the index from langIndex will point at the
   * wrong name. The names are written in their own languages, so they are not looked up through t.
   */
  static final String[] LANG_CODES = {"zh", "ru", "en", "ja", "ko", "de", "fr", "es", "it", "pt",
      "ar", "tr", "vi", "th", "uk", "kk", "uz", "id", "hi"};
  static final String[] LANG_NAMES = {"中文", "Русский", "English", "日本語", "한국어", "Deutsch",
      "Français", "Español", "Italiano", "Português", "العربية", "Türkçe", "Tiếng Việt", "ไทย",
      "Українська", "Қазақша", "Oʻzbekcha", "Bahasa Indonesia", "हिन्दी"};

  // 0=中文 1=俄文 2=英文。语言包没收录的语言回退到英文
  static int idx() {
    // getLanguage gives only the language part of the locale, so zh-CN and zh-TW both land on
    // column 0. A de-DE device yields "de" and falls through to 2. Ukrainian, Belarusian and
    // Kazakh devices get the Russian column instead of English.
    String l = Locale.getDefault().getLanguage();
    if ("zh".equals(l)) return 0;
    if ("ru".equals(l) || "uk".equals(l) || "be".equals(l) || "kk".equals(l)) return 1;
    return 2;
  }
  /**
   * The local array must follow the same order as the table columns. A Belarusian device, for
   * example, returns "ru" here.
   */
  static String uiLang() {
    String[] codes = {"zh", "ru", "en"};
    return codes[idx()];
  }
  /**
   * This is a linear scan over the 19 codes. An unknown code such as "pl", or a null code, returns
   * -1, so callers must check for it before indexing LANG_NAMES.
   */
  static int langIndex(String code) {
    for (int i = 0; i < LANG_CODES.length; i++) if (LANG_CODES[i].equals(code)) return i;
    return -1;
  }

  /**
   * A key that is not in the table comes back unchanged, so a misspelled key shows up as raw text
   * on screen instead of throwing. A null key also returns null, because get(null) finds no entry.
   */
  static String t(String key) {
    String[] v = T.get(key);
    if (v == null) return key;
    return v[idx()];
  }
  /**
   * String.format with no Locale argument uses the default format locale. Extra arguments are
   * ignored. If an entry contains %1$s and no argument is passed, MissingFormatArgumentException
   * is thrown. An unknown key becomes the format string itself, so f("nokey", 5) returns "nokey".
   */
  static String f(String key, Object... args) {
    return String.format(t(key), args);
  }
}
