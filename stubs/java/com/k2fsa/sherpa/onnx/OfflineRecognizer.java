/*
 * Stand-in for sherpa-onnx's offline recogniser (SenseVoice / GigaAM are not served): no model is
 * run. The phrase's language is one of the two given, chosen by its loudness (louder than a quarter
 * of full scale: the second), and each 300 ms of audio becomes one word of that language, picked by
 * the loudness of that stretch. Only the members the offline screen calls.
 */
package com.k2fsa.sherpa.onnx;

import java.io.File;

public final class OfflineRecognizer {
  static final String[][] WORDS = {
      {"明天", "завтра", "tomorrow"}, {"发", "отправить", "send"}, {"样品", "образцы", "samples"},
      {"你好", "привет", "hello"}, {"价格", "цена", "price"}, {"合同", "контракт", "contract"},
      {"工厂", "завод", "factory"}, {"谢谢", "спасибо", "thanks"}};
  private final String a, b;

  /** Result of one phrase: language code and text. */
  public static final class Result {
    public final String lang, text;
    Result(String lang, String text) { this.lang = lang; this.text = text; }
  }

  public OfflineRecognizer(String modelDir, String langA, String langB) {
    if (!new File(modelDir).isDirectory()) throw new IllegalArgumentException("no models in " + modelDir);
    a = langA;
    b = langB;
  }

  public Result decode(float[] samples, int sampleRate) {
    double all = rms(samples, 0, samples.length);
    String lang = all > 0.25 ? b : a;
    int col = "zh".equals(lang) ? 0 : "ru".equals(lang) ? 1 : 2;
    StringBuilder out = new StringBuilder();
    int step = sampleRate * 3 / 10;
    for (int i = 0; i + step / 2 <= samples.length; i += step) {
      int w = (int) (rms(samples, i, Math.min(samples.length, i + step)) * 32768 / 700) % WORDS.length;
      if (col > 0 && out.length() > 0) out.append(' ');
      out.append(WORDS[w][col]);
    }
    return new Result(lang, out.toString());
  }

  private static double rms(float[] s, int from, int to) {
    double sum = 0;
    for (int i = from; i < to; i++) sum += s[i] * s[i];
    return to > from ? Math.sqrt(sum / (to - from)) : 0;
  }
}
