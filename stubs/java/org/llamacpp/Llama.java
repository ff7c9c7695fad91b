/*
 * Stand-in for a llama.cpp binding running the translation model (not served): no model is run.
 * complete() reads the offline screen's prompt lines "from:", "to:", "topic:", "term: a=b" and
 * "text:", and translates the text word by word from the term pairs and a small word list, naming
 * the topic in brackets when one is given. Only the members the offline screen calls.
 */
package org.llamacpp;

import java.io.File;
import java.util.HashMap;

public final class Llama {
  private static final String[][] WORDS = {
      {"明天", "завтра", "tomorrow"}, {"发", "отправить", "send"}, {"样品", "образцы", "samples"},
      {"你好", "привет", "hello"}, {"价格", "цена", "price"}, {"合同", "контракт", "contract"},
      {"工厂", "завод", "factory"}, {"谢谢", "спасибо", "thanks"}};

  public Llama(String modelPath) {
    if (!new File(modelPath).isFile()) throw new IllegalArgumentException("no model " + modelPath);
  }

  public String complete(String prompt) {
    HashMap<String, String> f = new HashMap<>();
    HashMap<String, String> table = new HashMap<>();
    for (String line : prompt.split("\n")) {
      int c = line.indexOf(':');
      if (c < 0) continue;
      String k = line.substring(0, c).trim(), v = line.substring(c + 1).trim();
      if (k.equals("term") && v.contains("=")) {
        String[] p = v.split("=", 2);
        table.put(p[0].trim().toLowerCase(), p[1].trim());
        table.put(p[1].trim().toLowerCase(), p[0].trim());
      } else f.put(k, v);
    }
    int from = col(f.get("from")), to = col(f.get("to"));
    for (String[] w : WORDS) table.putIfAbsent(w[from].toLowerCase(), w[to]);
    String text = f.getOrDefault("text", "");
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); ) {
      String hit = null;
      for (String k : table.keySet()) {
        if (text.regionMatches(true, i, k, 0, k.length()) && (hit == null || k.length() > hit.length())) hit = k;
      }
      if (hit == null) {
        char ch = text.charAt(i++);
        if (ch != ' ' || (to != 0 && out.length() > 0 && out.charAt(out.length() - 1) != ' ')) out.append(ch);
      } else {
        if (to != 0 && out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
        out.append(table.get(hit));
        i += hit.length();
      }
    }
    String topic = f.getOrDefault("topic", "");
    return (topic.isEmpty() ? "" : "[" + topic + "] ") + out.toString().trim();
  }

  public void close() {}

  private static int col(String lang) { return "zh".equals(lang) ? 0 : "ru".equals(lang) ? 1 : 2; }
}
