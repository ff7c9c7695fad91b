package ru.evrenex.echo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Pure-Java Mandarin pinyin IME engine. No Android dependencies. */
final class PinyinEngine {
    private static final class Entry {
        final int[] syl; final String word; final double freq;
        Entry(int[] s, String w, double f) { syl = s; word = w; freq = f; }
    }
    /** A token of the pinyin input. full=true: complete syllable;
     *  full=false: prefix fragment (partial spelling, predictive). */
    static final class Tok {
        final String text; final boolean full; final int start, end;
        Tok(String t, boolean f, int s, int e) { text = t; full = f; start = s; end = e; }
    }

    volatile boolean loaded = false;
    private final HashMap<String, Integer> sylIndex = new HashMap<>();
    private final ArrayList<String> sylNames = new ArrayList<>();
    private HashMap<Integer, ArrayList<Entry>> byFirst = new HashMap<>();
    private final HashMap<String, ArrayList<Integer>> prefixToSyl = new HashMap<>();
    private final HashSet<String> syllables = new HashSet<>();
    private final HashSet<String> prefixes = new HashSet<>();
    /** Word texts (2-6 chars, weight >= 3) keyed by first char — for text-based next-word prediction. */
    private HashMap<Character, ArrayList<WordText>> byFirstChar = new HashMap<>();
    private static final class WordText { final String text; WordText(String t) { text = t; } }
    private double logTotal = 0;  // natural log of the total dictionary weight
    private final Object lock = new Object();
    /** Self-learning boosts: word -> bonus, promoted over the corpus baseline. */
    private final HashMap<String, Double> learned = new HashMap<>();

    private double effectiveWeight(Entry e) {
        Double l = learned.get(e.word);
        double boost = l == null ? 0 : l;
        return e.freq * (1.0 + boost * 30.0);
    }

    void setLearned(Map<String, Double> m) {
        synchronized (lock) { learned.clear(); learned.putAll(m); }
    }

    /** Raises the word's boost by 0.2, capped at 5. */
    void learn(String word) {
        synchronized (lock) {
            Double cur = learned.get(word);
            double b = cur == null ? 0 : cur;
            learned.put(word, Math.min(5.0, b + 0.2));
        }
    }

    Map<String, Double> learnedCopy() { synchronized (lock) { return new HashMap<>(learned); } }

    /** Parse lines "py separated by spaces<TAB>word<TAB>weight". */
    void load(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 1 << 16);
        HashMap<Integer, ArrayList<Entry>> fresh = new HashMap<>();
        HashMap<Character, ArrayList<WordText>> freshWords = new HashMap<>();
        double total = 0;
        String line;
        while ((line = br.readLine()) != null) {
            int t1 = line.indexOf('\t'); if (t1 <= 0) continue;
            int t2 = line.indexOf('\t', t1 + 1); if (t2 <= t1) continue;
            double w;
            try { w = Double.parseDouble(line.substring(t2 + 1)); } catch (NumberFormatException e) { continue; }
            String[] parts = line.substring(0, t1).split(" ");
            int[] ids = new int[parts.length];
            for (int i = 0; i < parts.length; i++) ids[i] = syllableId(parts[i]);
            String word = line.substring(t1 + 1, t2);
            ArrayList<Entry> lst = fresh.get(ids[0]);
            if (lst == null) { lst = new ArrayList<>(); fresh.put(ids[0], lst); }
            lst.add(new Entry(ids, word, w));
            int len = word.codePointCount(0, word.length());
            if (len >= 2 && len <= 6 && w >= 3) {
                char c0 = word.charAt(0);
                ArrayList<WordText> lst2 = freshWords.get(c0);
                if (lst2 == null) { lst2 = new ArrayList<>(); freshWords.put(c0, lst2); }
                lst2.add(new WordText(word));
            }
            total += w;
        }
        br.close();
        synchronized (lock) {
            byFirst = fresh;
            logTotal = Math.log(total);
            byFirstChar = freshWords;
            // build syllable/prefix tables
            for (int i = 0; i < sylNames.size(); i++) {
                String name = sylNames.get(i);
                for (int p = 1; p <= name.length(); p++) {
                    String pre = name.substring(0, p);
                    prefixes.add(pre);
                    ArrayList<Integer> l = prefixToSyl.get(pre);
                    if (l == null) { l = new ArrayList<>(); prefixToSyl.put(pre, l); }
                    l.add(i);
                }
            }
            syllables.addAll(sylNames);
            loaded = true;
        }
    }

    private int syllableId(String s) {
        Integer e = sylIndex.get(s);
        if (e != null) return e;
        int id = sylNames.size();
        sylNames.add(s);
        sylIndex.put(s, id);
        return id;
    }

    /** Tokenize pinyin by minimum-cost path, trying an a/o/e-favouring split as an alternative
     *  when no apostrophe is present. */
    List<Tok> tokenize(String py) {
        List<Tok> primary = tokenizeOne(py, false);
        if (!loaded || py.indexOf('\'') >= 0) return primary;
        List<Tok> alt = tokenizeOne(py, true);
        if (sameSplit(primary, alt)) return primary;
        // Take the alternative split only if its sentence scores better by more than 0.3.
        return sentenceScore(alt) > sentenceScore(primary) + 0.3 ? alt : primary;
    }

    private static boolean sameSplit(List<Tok> a, List<Tok> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (a.get(i).end != b.get(i).end) return false;
        return true;
    }

    private List<Tok> tokenizeOne(String py, boolean fuzzy) {
        int n = py.length();
        double[] cost = new double[n + 1];
        int[] from = new int[n + 1];
        boolean[] full = new boolean[n + 1];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        cost[0] = 0;
        for (int i = 0; i < n; i++) {
            if (cost[i] == Double.POSITIVE_INFINITY) continue;
            if (py.charAt(i) == '\'') {
                // Explicit apostrophe: a zero-cost separator. Lets the user force a
                // segmentation when the DP guesses wrong (xi'an, pi'an, piao vs pi'ao).
                if (cost[i] < cost[i + 1]) { cost[i + 1] = cost[i]; from[i + 1] = -1 - i; }
                continue;
            }
            for (int l = 1; l <= 6 && i + l <= n; l++) {
                String t = py.substring(i, i + l);
                if (t.indexOf('\'') >= 0) break;     // don't eat across a separator
                boolean atEnd = i + l == n;
                boolean f; double c;
                if (syllables.contains(t)) { f = true; c = 1; }  // complete syllable
                else if (prefixes.contains(t)) { f = false; c = atEnd ? 1.6 : 3; }  // a prefix at the end of input is cheaper
                else if (l == 1) { f = false; c = 6; }
                else continue;
                if (fuzzy && f && "aoe".indexOf(t.charAt(0)) >= 0) c -= 0.1;  // gentle tie-break for a/o/e syllables
                if (cost[i] + c < cost[i + l] - 1e-9) {
                    cost[i + l] = cost[i] + c; from[i + l] = i; full[i + l] = f;
                }
            }
        }
        ArrayList<Tok> out = new ArrayList<>();
        int i = n;
        while (i > 0) { int f = from[i]; if (f < 0) { i = -1 - f; continue; } out.add(0, new Tok(py.substring(f, i), full[i], f, i)); i = f; }
        return out;
    }

    /** Syllable ids for a token: a full syllable not at the end maps to itself,
     *  otherwise the text expands to all syllables it prefixes. */
    private List<Integer> firstIds(Tok t, boolean isLast) {
        if (t.full && !isLast) {
            Integer id = sylIndex.get(t.text);
            if (id != null) return Collections.singletonList(id);
        }
        ArrayList<Integer> l = prefixToSyl.get(t.text);
        return l != null ? l : Collections.emptyList();
    }

    private boolean matches(Entry e, List<Tok> toks, int start) {
        if (e.syl.length + start > toks.size()) return false;
        for (int k = 0; k < e.syl.length; k++) {
            Tok t = toks.get(start + k);
            String name = sylNames.get(e.syl[k]);
            boolean last = (start + k) == toks.size() - 1;
            if (t.full && !last) {
                if (!name.equals(t.text)) return false;     // exact syllable match
            } else if (!name.startsWith(t.text)) return false; // partial prefix matching
        }
        return true;
    }

    private boolean exact(Entry e, List<Tok> toks, int start) {
        // If the last token is a complete syllable covered by this entry, the entry's
        // syllable at that position must equal it.
        int lastIdx = toks.size() - 1 - start;
        if (lastIdx < 0 || lastIdx >= e.syl.length || !toks.get(toks.size() - 1).full) return true;
        String name = sylNames.get(e.syl[lastIdx]);
        return name.equals(toks.get(toks.size() - 1).text);
    }

    private double rank(Entry e, List<Tok> toks, int start) {
        // Entries that don't match a complete last syllable exactly are down-weighted.
        double w = effectiveWeight(e);
        return exact(e, toks, start) ? w : w * 0.135;
    }

    private HashMap<Integer, Entry> scanBest(List<Tok> toks, int start, List<Entry> collect) {
        HashMap<Integer, Entry> bestByLen = new HashMap<>();
        for (int id : firstIds(toks.get(start), start == toks.size() - 1)) {
            ArrayList<Entry> list = byFirst.get(id);
            if (list == null) continue;
            for (Entry e : list) {
                if (e.syl.length > 8 || !matches(e, toks, start)) continue;
                Entry cur = bestByLen.get(e.syl.length);
                if (cur == null || rank(cur, toks, start) < rank(e, toks, start)) bestByLen.put(e.syl.length, e);
                if (collect != null) collect.add(e);
            }
        }
        return bestByLen;
    }

    /** Best full-sentence segmentation chain (Viterbi). */
    String sentence(List<Tok> toks) {
        return sentenceBest(toks, null);
    }

    /** Log-score of the best segmentation (for comparing pinyin interpretations). */
    double sentenceScore(List<Tok> toks) {
        double[] score = new double[1];
        sentenceBest(toks, score);
        return score[0];
    }

    private String sentenceBest(List<Tok> toks, double[] scoreOut) {
        int N = toks.size();
        if (N == 0) { if (scoreOut != null) scoreOut[0] = 0; return ""; }
        synchronized (lock) {
            double[] score = new double[N + 1];
            int[] prev = new int[N + 1];
            String[] tokWord = new String[N + 1];
            Arrays.fill(score, Double.NEGATIVE_INFINITY);
            score[0] = 0;
            for (int i = 0; i < N; i++) {
                if (score[i] == Double.NEGATIVE_INFINITY) continue;
                HashMap<Integer, Entry> cands = scanBest(toks, i, null);
                if (cands.isEmpty()) {
                    // Unknown token: pass through as typed text.
                    double s = score[i] - 30;
                    if (s > score[i + 1]) { score[i + 1] = s; prev[i + 1] = i; tokWord[i + 1] = toks.get(i).text; }
                    continue;
                }
                for (Map.Entry<Integer, Entry> ce : cands.entrySet()) {
                    int len = ce.getKey();
                    Entry e = ce.getValue();
                    // Words spanning a fragment token are penalised.
                    double frag = 0;
                    for (int k = i; k < i + len; k++) if (!toks.get(k).full) { frag = 1.5; break; }
                    double penalty = frag;
                    // A final word that doesn't match the last syllable exactly is penalised.
                    if (i + len == N && !exact(e, toks, i)) penalty += toks.get(N - 1).full ? 2.0 : 0.7;
                    double s = score[i] + Math.log(Math.max(effectiveWeight(e), 1)) - logTotal - penalty;
                    if (s > score[i + len]) { score[i + len] = s; prev[i + len] = i; tokWord[i + len] = e.word; }
                }
            }
            if (scoreOut != null) scoreOut[0] = score[N];
            ArrayList<String> parts = new ArrayList<>();
            for (int i = N; i > 0; i = prev[i]) parts.add(tokWord[i]);
            StringBuilder sb = new StringBuilder();
            for (int i = parts.size() - 1; i >= 0; i--) sb.append(parts.get(i));
            return sb.toString();
        }
    }

    /** Word continuations of an already committed context (text-based LM). */
    List<String> predict(String textBefore, int max) {
        ArrayList<String> out = new ArrayList<>();
        if (!loaded || textBefore == null || textBefore.isEmpty()) return out;
        HashSet<String> seen = new HashSet<>();
        synchronized (lock) {
            int len = textBefore.length();
            for (int ctx : new int[]{Math.min(4, len), 3, 2}) {
                if (ctx > len || ctx < 2) continue;
                String c = textBefore.substring(len - ctx);
                ArrayList<WordText> lst = byFirstChar.get(c.charAt(0));
                if (lst == null) continue;
                for (WordText wt : lst) {
                    String w = wt.text;
                    if (w.length() <= ctx || !w.startsWith(c)) continue;
                    String rest = w.substring(ctx);
                    if (rest.length() <= 2 && seen.add(rest)) out.add(rest);
                    if (out.size() >= max) return out;
                }
            }
        }
        // Backfill with frequent function words
        for (String f : new String[]{"的", "了", "吗", "是", "在", "和", "我们", "可以", "请"}) {
            if (out.size() >= max) break;
            if (seen.add(f)) out.add(f);
        }
        return out;
    }

    /** Ordered candidates for the current pinyin buffer (best first). */
    List<Cand> candidates(List<Tok> toks, int max) {
        ArrayList<Cand> out = new ArrayList<>();
        if (toks.isEmpty() || !loaded) return out;
        String sent = toks.size() > 1 ? sentence(toks) : "";
        synchronized (lock) {
            // Gather candidates
            ArrayList<Entry> pool = new ArrayList<>();
            scanBest(toks, 0, pool);
            // Exactness per word and length: exact if any matching entry is exact
            final HashMap<String, Boolean> exactMap = new HashMap<>();
            for (Entry e : pool) {
                String key = e.word + '\u0001' + e.syl.length;
                Boolean cur = exactMap.get(key);
                boolean ex = exact(e, toks, 0);
                if (cur != null && (cur || ex)) exactMap.put(key, true);
                else exactMap.put(key, ex);
            }
            final HashMap<Entry, Double> weights = new HashMap<>();
            for (Entry e : pool) {
                weights.put(e, effectiveWeight(e));
            }
            // Sort: longer words first, then exact matches, then by effective weight.
            Collections.sort(pool, new Comparator<Entry>() {
                public int compare(Entry a, Entry b) {
                    if (a.syl.length != b.syl.length) return b.syl.length - a.syl.length;
                    Boolean sa = exactMap.get(a.word + '\u0001' + a.syl.length);
                    Boolean sb = exactMap.get(b.word + '\u0001' + b.syl.length);
                    boolean exactA = sa == null || sa, exactB = sb == null || sb;
                    if (exactA != exactB) return exactA ? -1 : 1;
                    return Double.compare(weights.get(b), weights.get(a));
                }
            });
            
            // Build dedup set
            HashSet<String> seen = new HashSet<>();
            boolean sentenceIsBest = !pool.isEmpty() && pool.get(0).syl.length == toks.size() && pool.get(0).word.equals(sent);
            
            if (!sent.isEmpty() && !sentenceIsBest) {
                out.add(new Cand(sent, toks.size(), true));
                seen.add(sent);
            }
            
            // At most 12 candidates per multi-syllable length
            HashMap<Integer, Integer> limitCount = new HashMap<>();
            for (Entry e : pool) {
                if (seen.contains(e.word)) continue;
                int cnt = limitCount.get(e.syl.length) == null ? 0 : limitCount.get(e.syl.length);
                if (e.syl.length > 1 && cnt >= 12) continue;
                limitCount.put(e.syl.length, cnt + 1);
                seen.add(e.word);
                out.add(new Cand(e.word, e.syl.length, false));
                if (out.size() >= max) break;
            }
            return out;
        }
    }

    static final class Cand {
        final String word; final int syllables; final boolean sentence;
        Cand(String w, int n, boolean s) { word = w; syllables = n; sentence = s; }
    }
}
