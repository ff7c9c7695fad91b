/*
 * JSON requests to the account server. The base address is the system property "echo.api",
 * defaulting to the service's own address; runs and tests point it at the stand-in in stubs/.
 */
package ru.evrenex.echo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
  private Api() {}

  /** Ответ сервера с кодом ошибки; getMessage — текст сервера. */
  static final class ApiError extends Exception {
    final int status;
    ApiError(int status, String msg) { super(msg); this.status = status; }
  }

  static String base() { return System.getProperty("echo.api", "https://api.mostecho.example"); }

  /** POST с JSON; body == null — запрос без тела. */
  static JSONObject post(String path, String token, JSONObject body) throws ApiError, Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
    try {
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      c.setRequestMethod("POST");
      if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) { o.write(b); }
      }
      int code = c.getResponseCode();
      InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
      String text = read(in);
      JSONObject o;
      try { o = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
      catch (org.json.JSONException e) { o = new JSONObject(); }
      if (code >= 400) throw new ApiError(code, o.optString("error", o.optString("message", "HTTP " + code)));
      return o;
    } finally {
      c.disconnect();
    }
  }

  /** Перевод фразы LLM-прокси с контекстом последних фраз; null — пустой ответ. */
  static String translate(String token, String text, String from, String to, JSONArray hist)
      throws ApiError, Exception {
    JSONObject o = post("/api/translate", token, new JSONObject().put("text", text)
        .put("from", from).put("to", to).put("history", hist == null ? new JSONArray() : hist));
    String out = o.optString("text", "");
    return out.isEmpty() ? null : out;
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) return "";
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    in.close();
    return b.toString("UTF-8");
  }
}
