/*
 * Keeps a fixed table of model files with exact byte sizes, works out which of them a pair of chat
 * languages needs, and downloads the missing ones into an offline-v1 folder under app storage.
 * missing() compares each needed file's length on disk with the table size, and both bytesNeeded()
 * and download() start from that list. download() tries each mirror in turn for every file, while
 * fetch() follows redirects by hand, resumes a .part file with a Range request and reports
 * progress; a .part replaces the real file only when it has exactly the table length. Other
 * helpers measure or wipe the folder, copy the bundled silero_vad.onnx asset, and check RAM and
 * CPU features.
 */
package ru.evrenex.echo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Доустановка офлайн-пакета моделей: скачивается по требованию.
 * Имя файла = путь внутри {@code offline-v1/}.
 */
final class OfflinePack {

  /**
   * Repository names shared by several table rows; a request URL is built as mirror base + repo +
   * "/resolve/main/" + file.
   */
  static final String SV = "csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2025-09-09";
  static final String GA = "csukuangfj/sherpa-onnx-nemo-transducer-punct-giga-am-v4-ru-en-2026-11-28";

  // hf-mirror — запасное зеркало huggingface.co (путь одинаковый, меняется только домен).
  // Список можно задать свойством echo.mirrors (через запятую).
  static final String[] MIRRORS =
      System.getProperty("echo.mirrors", "https://huggingface.co/,https://hf-mirror.com/").split(",");

  /**
   * One downloadable file: its place under offline-v1, where it is fetched from, and the exact
   * length that marks it complete; need is matched in needed().
   */
  static final class F {
    final String path;  // имя файла ВНУТРИ offline-v1/ (внутренний контракт)
    final String repo;  // репозиторий на Hugging Face
    final String file;  // имя файла в репозитории
    final long size;    // байт — точный размер (проверка скачанного)
    final String need;  // "all" | "ruen" | "zh" — когда файл нужен по языкам чата

    F(String path, String repo, String file, long size, String need) {
      this.path = path;
      this.repo = repo;
      this.file = file;
      this.size = size;
      this.need = need;
    }
  }

  /**
   * Array order sets the download order; a size that differs from the served file makes fetch
   * return "short" and keeps missing() listing the file.
   */
  static final F[] FILES = {
      // Определение языка аудио (whisper tiny)
      new F("lid/tiny-encoder.int8.onnx", "csukuangfj/sherpa-onnx-whisper-tiny", "tiny-encoder.int8.onnx", 12937772L, "all"),
      new F("lid/tiny-decoder.int8.onnx", "csukuangfj/sherpa-onnx-whisper-tiny", "tiny-decoder.int8.onnx", 89855401L, "all"),
      // SenseVoice — китайские реплики
      new F("zh/model.int8.onnx", SV, "model.int8.onnx", 237115547L, "zh"),
      new F("zh/tokens.txt", SV, "tokens.txt", 315894L, "zh"),
      // GigaAM v4 ru-en — русские/английские реплики
      new F("ruen/encoder.int8.onnx", GA, "encoder.int8.onnx", 240077125L, "ruen"),
      new F("ruen/decoder.onnx", GA, "decoder.onnx", 4600143L, "ruen"),
      new F("ruen/joiner.onnx", GA, "joiner.onnx", 2712927L, "ruen"),
      new F("ruen/tokens.txt", GA, "tokens.txt", 9982L, "ruen"),
      // Перевод (Tencent HY-MT2-1.8B, GGUF Q4_K_M)
      new F("mt/model.gguf", "tencent/Hy-MT2-1.8B-GGUF", "Hy-MT2-1.8B-Q4_K_M.gguf", 1133080448L, "all"),
  };

  /**
   * cancelled() is polled before each mirror attempt and after every chunk written; on() gets
   * bytes done across the whole batch and the batch total, and the file argument is always null
   * here.
   */
  interface Progress {
    boolean cancelled();

    void on(long done, long total, String file);
  }

  private OfflinePack() {}

  /**
   * Falls back to the internal files folder when external storage is unavailable; the folder is
   * created on each call and the mkdirs result is ignored.
   */
  static File dir(Context context) {
    File base = context.getExternalFilesDir(null);
    if (base == null) base = context.getFilesDir();
    File dir = new File(base, "offline-v1");
    dir.mkdirs();
    return dir;
  }

  /** Нужен ли файл при данных языках чата. */
  static boolean needed(F model, String languageA, String languageB) {
    // Files marked "all" are needed for any language pair.
    if ("all".equals(model.need)) return true;
    boolean mentionsZh = "zh".equals(languageA) || "zh".equals(languageB);
    // False only when both languages are zh; for "ru","zh" both flags are true so zh and ruen
    // files are needed, for "zh","zh" the ruen files are skipped. Any need value other than "zh"
    // falls to this flag.
    boolean mentionsRuEn = !"zh".equals(languageA) || !"zh".equals(languageB);
    return "zh".equals(model.need) ? mentionsZh : mentionsRuEn;
  }

  static List<F> missing(Context context, String languageA, String languageB) {
    List<F> result = new ArrayList<>();
    File root = dir(context);
    for (F model : FILES) {
      if (!needed(model, languageA, languageB)) continue;
      File target = new File(root, model.path);
      // Absent files and files of any other length count as missing, so a truncated or oversized
      // file is fetched again.
      if (!target.exists() || target.length() != model.size) result.add(model);
    }
    return result;
  }

  /** Осталось докачать байт (частичные .part зачитываются). */
  static long bytesNeeded(Context context, String languageA, String languageB) {
    long bytes = 0;
    File root = dir(context);
    for (F model : missing(context, languageA, languageB)) {
      File part = new File(root, model.path + ".part");
      // Bytes already in a .part are subtracted; a 315894-byte file with a 100000-byte part adds
      // 215894, and a wrong-size file with no part adds its full size.
      bytes += model.size - (part.exists() ? part.length() : 0);
    }
    return bytes;
  }

  /** Полный размер файлов для выбранной пары языков. */
  static long totalSize(String languageA, String languageB) {
    long bytes = 0;
    // Ignores what is on disk, unlike bytesNeeded().
    for (F model : FILES) if (needed(model, languageA, languageB)) bytes += model.size;
    return bytes;
  }

  static long installedBytes(Context context) {
    // Counts everything under the folder recursively, including .part files and silero_vad.onnx,
    // so it can differ from totalSize().
    return diskUsage(dir(context));
  }

  private static long diskUsage(File path) {
    if (path.isFile()) return path.length();
    long sum = 0;
    File[] children = path.listFiles();
    if (children != null) for (File child : children) sum += diskUsage(child);
    return sum;
  }

  static void deleteAll(Context context) {
    removeRecursive(dir(context));
  }

  /**
   * Children go first because File.delete cannot remove a non-empty folder; offline-v1 itself is
   * deleted too, and the next dir() call recreates it.
   */
  private static void removeRecursive(File path) {
    File[] children = path.listFiles();
    if (children != null) for (File child : children) removeRecursive(child);
    path.delete();
  }

  /** silero_vad лежит в assets APK — копируется в offline-v1, если ещё не скопирован. */
  static void ensureVad(Context context) throws Exception {
    File target = new File(dir(context), "silero_vad.onnx");
    // Any non-empty file counts as installed; no exact size is checked here.
    if (target.exists() && target.length() > 0) return;
    // Копия пишется в .part и переименовывается целиком, чтобы оборванная не сочлась готовой.
    File part = new File(dir(context), "silero_vad.onnx.part");
    try (InputStream in = context.getAssets().open("silero_vad.onnx");
        OutputStream out = new FileOutputStream(part)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
    if (!part.renameTo(target)) throw new IOException("rename");
  }

  /** Скачивание недостающих файлов с возобновлением (Range + .part), зеркало hf-mirror. */
  static String download(Context context, String languageA, String languageB, Progress progress) {
    // Returns null on success, otherwise a short code: "cancel", "size", "rename", or whatever
    // fetch returned for the last mirror tried. done grows only by finished files and is passed to
    // fetch as the base for batch progress.
    List<F> todo = missing(context, languageA, languageB);
    long total = 0;
    for (F model : todo) total += model.size;
    long done = 0;
    File root = dir(context);
    for (F model : todo) {
      File target = new File(root, model.path);
      target.getParentFile().mkdirs();
      File part = new File(root, model.path + ".part");
      String error = null;
      // A failed mirror leaves its .part in place, so the next mirror resumes from the bytes
      // already written.
      for (String mirror : MIRRORS) {
        if (progress.cancelled()) return "cancel";
        error = fetch(mirror + model.repo + "/resolve/main/" + model.file, part, model.size,
            done, total, progress);
        if (error == null) break;
      }
      if (error != null) return error;
      if (part.length() != model.size) return "size";
      // The old wrong-size file is removed so the finished .part can take its name.
      target.delete();
      if (!part.renameTo(target)) return "rename";
      done += model.size;
    }
    return null;
  }

  private static String fetch(String url, File part, long size, long base, long total,
      Progress progress) {
    HttpURLConnection connection = null;
    InputStream in = null;
    FileOutputStream out = null;
    try {
      // Редиректы разбираются вручную (не больше 8), докачка продолжается через Range.
      String current = url;
      for (int hop = 0; ; hop++) {
        // Resume state comes only from the .part length, re-read on every hop; a part longer than
        // size is discarded, and one of exactly size ends without any request.
        long offset = part.exists() ? part.length() : 0;
        if (offset > size) {
          part.delete();
          offset = 0;
        }
        if (offset == size) return null;

        connection = (HttpURLConnection) new URL(current).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "MostEcho-Android");
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = connection.getResponseCode();
        // Location is resolved against the current URL, so relative redirects work; hops 0 to 8
        // allow nine requests, and a redirect on the last returns "redirect".
        if (code >= 300 && code < 400) {
          String location = connection.getHeaderField("Location");
          connection.disconnect();
          connection = null;
          if (location == null || hop >= 8) return "redirect";
          current = new URL(new URL(current), location).toString();
          continue;
        }
        boolean partial = (code == 206);
        if (code != 200 && code != 206) return "http " + code;
        // A 200 means the server ignored Range and sends the whole file, so the part is rewritten
        // from zero; a 206 is appended after offset.
        long written = partial ? offset : 0;

        in = connection.getInputStream();
        out = new FileOutputStream(part, partial);
        byte[] buf = new byte[65536];
        int n;
        long reported = 0;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          written += n;
          long now = System.currentTimeMillis();
          // Reports about once per 300 ms; reported starts at 0, so the first chunk is reported at
          // once.
          if (now - reported > 300) {
            reported = now;
            progress.on(base + written, total, null);
          }
          if (progress.cancelled()) {
            out.close();
            in.close();
            return "cancel";
          }
        }
        out.close();
        in.close();
        progress.on(base + written, total, null);
        // Progress is always reported at the end; any length other than size returns "short", and
        // download then moves to the next mirror.
        return written == size ? null : "short";
      }
    } catch (Exception e) {
      // Any exception becomes its message, or "null" when it has none, and download treats that as
      // an error like any other non-null result.
      return String.valueOf(e.getMessage());
    } finally {
      // Потоки закрываются и при обрыве посреди скачивания.
      try {
        if (out != null) out.close();
        if (in != null) in.close();
      } catch (Exception ignored) {
      }
      if (connection != null) {
        try {
          connection.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
  }

  static double ramGb(Context context) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    manager.getMemoryInfo(info);
    // Converts bytes to GiB; totalMem 8589934592 gives 8.0.
    return info.totalMem / 1024.0 / 1024.0 / 1024.0;
  }

  static boolean cpuOk() {
    // Only the device's primary ABI is checked.
    if (!"arm64-v8a".equals(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "")) return false;
    // Нужна поддержка dot product (asimddp) в списке возможностей процессора
    try {
      // The echo.cpuinfo property can replace the path; an unreadable file or any error gives
      // false.
      BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("echo.cpuinfo", "/proc/cpuinfo")));
      String line;
      boolean dotprod = false;
      while ((line = reader.readLine()) != null) {
        // Only a line starting with Features that contains asimddp counts.
        if (line.startsWith("Features") && line.contains("asimddp")) {
          dotprod = true;
          break;
        }
      }
      reader.close();
      return dotprod;
    } catch (Exception ignored) {
      return false;
    }
  }
}
