/*
 * Turns batches of streamed speech-recognition tokens (JSON arrays) into utterances, each holding
 * original text and its translation. Final tokens are appended to the current utterance. Non-final
 * tokens are rebuilt from scratch on every batch. A final "<end>" token moves the utterance into a
 * history that keeps at most six. Every entry point is synchronized over the shared current
 * utterance, history and change counter. The counter is bumped on each change so a display can
 * tell when to redraw from view().
 */
package ru.evrenex.echo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Строит реплики из потока токенов распознавания с переводом: окончательные
 * токены накапливаются в реплике, частичные заменяются каждым новым пакетом,
 * метка <end> закрывает реплику.
 */
final class Captions {

    /** счётчик изменений для представления */
    private long version;
    /** реплика, которая сейчас пишется */
    private Utt cur;
    /** завершённые реплики, от старых к новым (для ленты) */
    private final ArrayList<Utt> done = new ArrayList<>();

    /** одна реплика: оригинал и перевод */
    static final class Utt {
        String lang = "";                       // язык оригинала
        /**
         * o and t hold only final original and translated text, and only grow. po and pt hold the
         * partial tail from the latest batch.
         */
        final StringBuilder o = new StringBuilder();
        final StringBuilder t = new StringBuilder();
        String po = "";
        String pt = "";
        volatile String extra;                   // перевод на доп. язык
        volatile String refined;                 // улучшенный перевод, если есть

        /**
         * The final text is followed by the current partial, then trimmed.
         */
        String orig() { return (o + po).trim(); }
        String trans() {
            String r = refined;
            // A refined translation, once set, replaces both the final and partial translation
            // text.
            return r != null ? r : (t + pt).trim();
        }
    }

    /** новый пакет токенов. Возвращает реплики, завершённые в этом пакете */
    synchronized List<Utt> onTokens(JSONArray tokens) {
        ArrayList<Utt> finished = new ArrayList<>();
        // A null or empty batch changes nothing, not even the version.
        if (tokens == null || tokens.length() == 0) return finished;
        if (cur == null) cur = new Utt();
        // частичная часть ответа заменяет прежнюю: начинаем её с нуля
        cur.po = "";
        cur.pt = "";
        // This batch's partial text is collected here and only becomes cur.po and cur.pt at the
        // end, or at an "<end>".
        StringBuilder po = new StringBuilder();
        StringBuilder pt = new StringBuilder();
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject tk = tokens.optJSONObject(i);
            if (tk == null) continue;
            String text = tk.optString("text", "");
            boolean fin = tk.optBoolean("is_final");
            if ("<end>".equals(text)) {
                // Only a final "<end>" on an utterance with some final text closes it. The
                // partials seen so far go to the closing utterance, and are then reset so later
                // tokens start the new one.
                if (fin && (cur.o.length() > 0 || cur.t.length() > 0)) {
                    cur.po = po.toString();
                    cur.pt = pt.toString();
                    finish(finished);
                    po.setLength(0);
                    pt.setLength(0);
                }
                continue;
            }
            // A "<fin>" marker carries no text and is dropped.
            if ("<fin>".equals(text)) continue;
            // Tokens whose translation_status is "translation" go to the translation side and all
            // others to the original side. Only original tokens update the language.
            boolean isT = "translation".equals(tk.optString("translation_status"));
            if (!isT) {
                String lg = tk.optString("language", "");
                if (!lg.isEmpty()) cur.lang = lg;
            }
            if (fin) {
                (isT ? cur.t : cur.o).append(text);
            } else {
                (isT ? pt : po).append(text);
            }
        }
        // Partials left after the last "<end>" belong to the new current utterance.
        cur.po = po.toString();
        cur.pt = pt.toString();
        // не даём строке распухнуть
        if (cur.o.length() > 900) cur.o.delete(0, cur.o.length() - 450);
        if (cur.t.length() > 900) cur.t.delete(0, cur.t.length() - 450);
        version++;
        return finished;
    }

    /**
     * Swaps in a fresh utterance first, so cur is never left pointing at a finished one. An
     * utterance whose text is blank after trimming is dropped. The history drops its oldest
     * entries beyond six.
     */
    private void finish(List<Utt> out) {
        Utt u = cur;
        cur = new Utt();
        if (!u.orig().isEmpty() || !u.trans().isEmpty()) {
            done.add(u);
            while (done.size() > 6) done.remove(0);
            out.add(u);
        }
    }

    /** принудительно завершает текущую реплику, если в ней есть окончательный текст */
    synchronized List<Utt> flush() {
        ArrayList<Utt> out = new ArrayList<>();
        if (cur != null && (cur.o.length() > 0 || cur.t.length() > 0)) {
            // Partials are discarded, so only final text is kept in the forced finish.
            cur.po = "";
            cur.pt = "";
            finish(out);
        }
        // Cleared even when nothing was finished. The next non-empty batch starts a new utterance.
        cur = null;
        version++;
        return out;
    }

    synchronized void touch() { version++; }

    synchronized long version() { return version; }

    synchronized boolean isEmpty() {
        // Only the original text of the current utterance is checked here, not its translation.
        return done.isEmpty() && (cur == null || cur.orig().isEmpty());
    }

    /**
     * То, что идёт в представление: для каждой из последних реплик — пара строк
     * [первая строка, вторая строка].
     */
    synchronized List<String[]> view(int maxUtts, String primary, boolean showOrig) {
        ArrayList<Utt> use = new ArrayList<>(done);
        // The current utterance is shown after the finished ones, but only if it has any text.
        if (cur != null && (!cur.orig().isEmpty() || !cur.trans().isEmpty())) use.add(cur);
        ArrayList<String[]> pairs = new ArrayList<>();
        // For example, with 7 utterances and maxUtts 3, display starts at index 4. With maxUtts of
        // 0 or less, nothing is shown.
        int from = Math.max(0, use.size() - maxUtts);
        for (int i = from; i < use.size(); i++) {
            Utt u = use.get(i);
            String o = tail(u.orig(), 220);
            String t = tail(u.trans(), 220);
            if (primary.equals(u.lang)) {
                // реплика уже на основном языке: сверху доп. перевод, снизу оригинал
                String ex = u.extra;
                pairs.add(new String[]{ ex == null ? "" : tail(ex, 220), o });
            } else {
                // The top line shows the original only when showOrig is set. If there is no
                // translation yet, the bottom shows "…" under a shown original, or else the
                // original itself so the line is not blank.
                pairs.add(new String[]{
                    showOrig ? o : "",
                    t.isEmpty() ? (showOrig ? "…" : o) : t
                });
            }
        }
        return pairs;
    }

    /** у сабтитра показываем только хвост фразы, и начинаем по возможности со слова */
    static String tail(String s, int n) {
        // For example, with 300 characters and n 220, the last 220 are taken. A cut is then made
        // after the first space, comma or period (ASCII or fullwidth) within their first 40
        // characters. An ellipsis is prepended, so the result can be one character longer than n.
        if (s.length() <= n) return s;
        String t = s.substring(s.length() - n);
        for (int i = 0; i < Math.min(40, t.length()); i++) {
            char c = t.charAt(i);
            if (c == ' ' || c == '，' || c == '。' || c == ',' || c == '.') {
                return "…" + t.substring(i + 1);
            }
        }
        return "…" + t;
    }
}
