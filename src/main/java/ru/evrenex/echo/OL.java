/*
 * Supplies the interface strings for the offline interpreting screen in Chinese, Russian and
 * English. The static block fills a key-to-array map once, when the class loads. Each array holds
 * the three texts in the fixed order zh, ru, en. t looks up a key and picks the element chosen by
 * idx, which reads the device's default locale on every call. Several texts contain a %s
 * placeholder, so what t returns for them is a format pattern rather than finished text.
 */
package ru.evrenex.echo;

import java.util.HashMap;
import java.util.Locale;

final class OL {
    private OL() {}

    /**
     * Only the static block writes to this map, through register; after class loading it is only
     * read.
     */
    private static final HashMap<String, String[]> translations = new HashMap<>();

    static {
        // HashMap.put replaces silently, so registering the same key twice keeps only the last
        // three texts.
        register("title", "离线同传", "Офлайн-перевод", "Offline interpreting");
        register("sub", "断网也能用 · 全部在手机里运行", "Работает без интернета · всё на телефоне", "Works without internet · runs on your phone");

        register("zh", "中文", "Китайский", "Chinese");
        register("ru", "俄语", "Русский", "Russian");
        register("en", "英语", "Английский", "English");

        register("scene", "场景/行业（可选，如：外贸谈判、机械设备）", "Тема/отрасль (необязательно, напр.: переговоры, оборудование)", "Topic/industry (optional, e.g. trade talks, machinery)");
        register("gloss", "术语（可选，每行一条，如：提单=коносамент）", "Термины (необязательно, по одному в строке: 提单=коносамент)", "Terms (optional, one per line: 提单=коносамент)");

        register("need", "需要先下载离线包，约 %s（建议连 Wi-Fi）", "Сначала скачайте офлайн-пакет, около %s (лучше по Wi-Fi)", "Download the offline pack first, about %s (Wi-Fi recommended)");
        register("download", "下载离线包", "Скачать пакет", "Download pack");
        register("cancel", "暂停下载", "Пауза", "Pause");
        register("ready", "离线包已就绪（%s）", "Офлайн-пакет готов (%s)", "Offline pack ready (%s)");
        register("delete", "删除离线包", "Удалить пакет", "Delete pack");
        register("del_q", "删除后要重新下载才能离线使用，确定吗？", "После удаления пакет придётся скачать заново. Удалить?", "You'll need to download it again to use offline. Delete?");
        register("yes", "确定", "Да", "OK");
        register("no", "取消", "Отмена", "Cancel");
        register("dl_err", "下载失败，请检查网络后重试（已下载的部分会保留）", "Ошибка загрузки. Проверьте сеть и повторите (скачанное сохранится)", "Download failed. Check your network and retry (progress is kept)");

        register("start", "开始离线同传", "Начать", "Start");
        register("stop", "停止", "Стоп", "Stop");
        register("loading", "正在加载模型，约 5–20 秒…", "Загрузка моделей, 5–20 сек…", "Loading models, 5–20 s…");
        register("listening", "正在听…说完停顿一下就会出译文", "Слушаю… после паузы появится перевод", "Listening… translation appears after a pause");
        register("hearing", "● 正在说话", "● Идёт речь", "● Speaking");

        register("cpu", "这台手机的处理器太旧，跑不动离线同传", "Процессор этого телефона слишком старый для офлайн-перевода", "This phone's processor is too old for offline interpreting");
        register("ram", "这台手机内存 %s GB，离线同传可能很慢或闪退（建议 6 GB 以上）", "Память телефона %s ГБ — может работать медленно (лучше от 6 ГБ)", "This phone has %s GB RAM; it may be slow or crash (6 GB+ recommended)");
        register("mic", "需要麦克风权限", "Нужен доступ к микрофону", "Microphone permission needed");

        register("speak", "朗读译文", "Озвучивать перевод", "Read translation aloud");
        register("online", "网络已恢复，在线同传更准、能边说边出字。", "Интернет вернулся: онлайн-перевод точнее и быстрее.", "You're back online: online interpreting is more accurate and faster.");
        register("go_online", "回到在线同传", "Онлайн-режим", "Go online");
        register("note", "离线翻译比在线差一些，重要数字和合同条款请再核对。", "Офлайн-перевод менее точен — сверяйте цифры и условия договоров.", "Offline translation is less accurate; double-check numbers and contract terms.");
        register("fail", "启动失败：%s", "Не удалось запустить: %s", "Failed to start: %s");

        register("credits", "离线识别：SenseVoice（阿里 FunASR）、GigaAM（Sber）、Whisper；翻译：腾讯混元 Hy-MT2；引擎：sherpa-onnx、llama.cpp", "Распознавание: SenseVoice (Alibaba FunASR), GigaAM (Sber), Whisper; перевод: Tencent Hy-MT2; движки: sherpa-onnx, llama.cpp", "Recognition: SenseVoice (Alibaba FunASR), GigaAM (Sber), Whisper; translation: Tencent Hy-MT2; engines: sherpa-onnx, llama.cpp");
    }

    /**
     * The argument order must match idx(): Chinese at index 0, Russian at 1, English at 2.
     * Swapping two parameters would show the wrong language with no error.
     */
    private static void register(String key, String zh, String ru, String en) {
        translations.put(key, new String[]{zh, ru, en});
    }

    // 0 = Chinese, 1 = Russian (also for uk, be, kk), 2 = English
    static int idx() {
        // This is read on every call, so a change of locale takes effect at the next t call. For
        // example, uk-UA gives "uk", which yields 1 and shows Russian; pt-BR gives "pt", which
        // falls through to 2 and shows English.
        String lang = Locale.getDefault().getLanguage();
        if (lang.startsWith("zh")) return 0;
        if (lang.startsWith("ru") || lang.startsWith("uk") || lang.startsWith("be")
                || lang.startsWith("kk")) return 1;
        return 2;
    }

    static String t(String key) {
        String[] entry = translations.get(key);
        // An unregistered key comes back unchanged, so t("foo") returns "foo" instead of null.
        return entry != null ? entry[idx()] : key;
    }
}
