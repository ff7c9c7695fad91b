/*
 * Runs a foreground service that captures audio, streams it to a speech-recognition WebSocket, and
 * shows the returned captions in an overlay. Audio comes from the microphone or from other apps'
 * playback through a screen projection. onStartCommand handles control actions, and on a start it
 * reads preferences, goes foreground, opens the projection and the overlay, then starts the audio
 * thread and the connection. The audio thread pushes PCM through send() into the shared ws client,
 * which the net executor opens and replaces. Finished sentences go to a single-thread LLM executor
 * whose results update the captions, and every overlay or status change is posted to the
 * main-thread handler. The volatile active flag gates every loop and callback, and stopAll()
 * clears it before tearing down the socket, the overlay, the projection and both executors.
 */
package ru.evrenex.echo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground-сервис: захват звука (AudioPlaybackCapture через проекцию экрана
 * либо микрофон), WebSocket к Soniox, перевод готовых фраз через LLM-прокси,
 * оверлей с субтитрами.
 */
public final class CaptionService extends Service implements Overlay.Callbacks {

    /**
     * Intent actions that the notification buttons and the starting component send to
     * onStartCommand; only START begins a session, and the others act only while one is active.
     */
    static final String A_START = "ru.evrenex.echo.START";
    static final String A_STOP = "ru.evrenex.echo.STOP";
    static final String A_PAUSE = "ru.evrenex.echo.PAUSE";
    static final String A_UNLOCK = "ru.evrenex.echo.UNLOCK";
    static final String A_LOCK = "ru.evrenex.echo.LOCK";

    /**
     * Placeholder route that connect() substitutes wherever the server's route list holds the word
     * "relay".
     */
    static final String RELAY_WS = "wss://relay.example/soniox-ws";
    /**
     * Fallback route list, tried in order by route index until the key response supplies its own
     * list.
     */
    static final String[] DEFAULT_URLS = {RELAY_WS, "wss://stt-rt.soniox.com/transcribe-websocket"};

    /**
     * Process-wide flag raised when a session starts and cleared in stopAll, so other components
     * can tell whether captioning is running.
     */
    static volatile boolean running = false;

    private static final int NID = 7;
    /**
     * Sample rate of the PCM actually sent, in Hz; the config sent to the server and all
     * millisecond arithmetic on chunks depend on it.
     */
    private static final int RATE = 16_000;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Captions caps = new Captions();
    /**
     * Single thread for connect, keepalive and close, so socket writes from these paths never
     * overlap one another.
     */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    /**
     * Single thread for translations, so sentences are translated one at a time in the order they
     * finished.
     */
    private final ExecutorService llm = Executors.newSingleThreadExecutor();

    private Prefs prefs;
    private Overlay overlay;
    private MediaProjection projection;
    private Thread audioThread;
    private volatile WsClient ws;
    /**
     * Flags read across the audio, network, LLM and main threads; fatal stops all reconnecting,
     * and llmOff stops further LLM requests for the rest of the session.
     */
    private volatile boolean wsReady, active, paused, fatal, llmOff;
    private boolean micMode;
    private String token, target, second;
    /**
     * Milliseconds of audio actually delivered to the socket, against the milliseconds already
     * billed; their difference is what reportUsage sends.
     */
    private final AtomicLong sentMs = new AtomicLong();
    private final AtomicLong reportedMs = new AtomicLong();
    private long startedAt;
    /**
     * connWorked turns true once the server returns tokens or processed time, and routeFailed uses
     * it with connStart to decide whether the current route is dead.
     */
    private volatile boolean connWorked;
    private volatile long connStart;
    /**
     * Rolling context of the last sentences, passed to the translator with each request.
     */
    private final JSONArray history = new JSONArray();

    @Override
    public IBinder onBind(Intent i) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which falls through to the START check below and is
        // ignored.
        String action = intent == null ? null : intent.getAction();
        if (A_STOP.equals(action)) {
            stopAll();
            return START_NOT_STICKY;
        }
        if (A_PAUSE.equals(action)) {
            if (active) {
                togglePause();
                if (overlay != null) overlay.refreshPause();
            }
            return START_NOT_STICKY;
        }
        if (A_UNLOCK.equals(action)) {
            if (active && overlay != null && overlay.locked()) overlay.setLocked(false);
            return START_NOT_STICKY;
        }
        if (A_LOCK.equals(action)) {
            if (active && overlay != null) overlay.setLocked(!overlay.locked());
            return START_NOT_STICKY;
        }
        // A repeated START while a session runs is ignored, so one service never holds two audio
        // threads or sockets.
        if (!A_START.equals(action) || active) return START_NOT_STICKY;

        prefs = new Prefs(this);
        token = prefs.token();
        target = prefs.target();
        second = prefs.second();
        // A second language equal to the target is dropped, e.g. target "ru" and second "ru" leave
        // second empty, so no sentence is translated into its own language.
        if (second.equals(target)) second = "";
        micMode = intent.getBooleanExtra("mic", false);

        createChannel();
        // Foreground must be entered before the projection is obtained, with the projection type
        // declared unless microphone mode is used; in microphone mode only the microphone type is
        // declared.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NID, buildNotification(),
                        micMode ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else if (!micMode) {
                startForeground(NID, buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NID, buildNotification());
            }
        } catch (RuntimeException e) {
            // система может запретить запуск foreground-сервиса — тихо выходим
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!micMode) {
            Intent data = intent.getParcelableExtra("data");
            int code = intent.getIntExtra("code", 0);
            MediaProjectionManager mpm =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection mp = null;
            try {
                // Missing extras or a rejected token both leave mp null, which stops the service
                // instead of capturing.
                mp = data == null ? null : mpm.getMediaProjection(code, data);
            } catch (RuntimeException ignored) {
                mp = null;
            }
            projection = mp;
            if (projection == null) {
                stopAll();
                return START_NOT_STICKY;
            }
            // проекция остановлена системой — останавливаем и сервис
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    ui.post(() -> stopAll());
                }
            }, ui);
        }

        // active must be true before the audio thread and connect() start, because both return at
        // once while it is false.
        active = true;
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        overlay = new Overlay(this, prefs, this);
        try { overlay.show(); } catch (RuntimeException e) {
            stopAll();
            return START_NOT_STICKY;
        }
        status(L.t("st_connecting"), false);

        audioThread = new Thread(this::audioLoop, "audio");
        audioThread.start();
        connect();

        // Keepalive repeats every 8 s and usage reporting every 2 min; both stop on their own once
        // active is false, and stopAll also removes them.
        ui.postDelayed(keepalive, 8_000);
        ui.postDelayed(usageTick, 120_000);
        return START_NOT_STICKY;
    }

    // ===== соединение с Soniox =====

    private String[] urls = DEFAULT_URLS;
    /**
     * Static, so the index outlives this service instance and the next session starts on the route
     * that last worked.
     */
    private static int route = 0;
    /**
     * Consecutive failed attempts, which sets the backoff in reconnectLater; it is reset to 0
     * after a successful handshake.
     */
    private int retry;

    /**
     * Fetches a fresh key and route list, opens the socket on the current route and sends the
     * config as the first text frame. Only after that is ws published and wsReady set, so audio is
     * never sent before the config.
     */
    private void connect() {
        if (!active) return;
        net.execute(() -> {
            if (!active) return;
            try {
                JSONObject key = Api.post("/api/soniox-key", token, null);
                // список маршрутов приходит с сервера
                JSONArray w = key.optJSONArray("wsUrls");
                if (w != null && w.length() > 0) {
                    String[] u = new String[w.length()];
                    for (int i = 0; i < u.length; i++) {
                        String s = w.optString(i);
                        u[i] = "relay".equals(s) ? RELAY_WS : s;
                    }
                    urls = u;
                }
                // The modulo keeps an index from a longer earlier list in range, e.g. route 2 with
                // a two-entry list picks entry 0.
                String url = urls[route % urls.length];
                connStart = System.currentTimeMillis();
                connWorked = false;
                WsClient c = new WsClient(wsListener);
                try {
                    c.connect(url, 6000, "soniox-api-key, " + key.getString("apiKey"));
                    c.sendText(config(key).toString());
                } catch (IOException e) {
                    c.close();
                    routeFailed();
                    // After the route may have been switched, the exception is rethrown into the
                    // generic catch below, which schedules a retry.
                    throw e;
                }
                // stopAll or a fatal error may have run during the handshake; the new client is
                // then closed rather than published.
                if (!active || fatal) {
                    c.close();
                    return;
                }
                ws = c;
                wsReady = true;
                retry = 0;
                status(listenText(), false);
            } catch (Api.ApiError e) {
                // Auth, payment and rate-limit statuses from the key request end the session's
                // reconnecting; any other status retries with backoff.
                if (e.status == 401 || e.status == 402 || e.status == 403 || e.status == 429) {
                    fatalError(e.getMessage());
                } else {
                    reconnectLater();
                }
            } catch (Exception e) {
                reconnectLater();
            }
        });
    }

    /**
     * Builds the session config: raw 16-bit little-endian mono at RATE, language hints, endpoint
     * detection, context from the key response, and one-way translation into the target.
     */
    private JSONObject config(JSONObject key) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("api_key", key.getString("apiKey"));
        c.put("model", "stt-rt-v6");
        c.put("audio_format", "pcm_s16le");
        c.put("sample_rate", RATE);
        c.put("num_channels", 1);
        JSONArray hints = new JSONArray();
        // Hints are de-duplicated in order, e.g. target "en" and an empty second give ["en", "zh",
        // "ru"].
        for (String h : new String[]{target, second, "zh", "ru", "en"}) {
            if (h != null && !h.isEmpty()) {
                boolean dup = false;
                for (int i = 0; i < hints.length(); i++) if (h.equals(hints.optString(i))) dup = true;
                if (!dup) hints.put(h);
            }
        }
        c.put("language_hints", hints);
        c.put("enable_language_identification", true);
        c.put("enable_endpoint_detection", true);
        c.put("max_endpoint_delay_ms", 1500);
        // отрасль — в context.general, сценарий — в context.text, словарь — в context.terms
        JSONObject ctx = new JSONObject();
        String domain = key.has("industry") ? key.optString("industry", "") : "";
        JSONArray gen = new JSONArray();
        if (!domain.isEmpty()) gen.put(new JSONObject().put("key", "domain").put("value", domain));
        ctx.put("general", gen);
        String text = key.has("scenario") ? key.optString("scenario", "") : "";
        // Scenario text is cut to its first 3000 characters.
        ctx.put("text", text.length() > 3000 ? text.substring(0, 3000) : text);
        JSONArray terms = new JSONArray();
        JSONArray tt = new JSONArray(); // пары для устойчивого перевода в обе стороны
        // Glossary lines become recognition terms, and a line that splits into a pair also yields
        // translation pairs in both directions.
        for (String line : (key.has("glossary") ? key.optString("glossary", "") : "").split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splits on the first equals sign, arrow, em or en dash, or colon, with surrounding
            // spaces; the limit of 2 keeps later separators in the right side, e.g. "a: b: c"
            // gives "a" and "b: c".
            String[] pr = line.split("\\s*(?:=|\u2192|->|\u2014|\u2013|:)\\s*", 2);
            if (pr.length == 2 && !pr[0].isEmpty() && !pr[1].isEmpty()) {
                terms.put(pr[0]);
                terms.put(pr[1]);
                tt.put(new JSONObject().put("source", pr[0]).put("target", pr[1]));
                tt.put(new JSONObject().put("source", pr[1]).put("target", pr[0]));
            } else terms.put(line); // не пара — подаём модели как есть
            // Checked after each line, so the list stops at 400 terms or 401 when a pair crosses
            // the limit.
            if (terms.length() >= 400) break;
        }
        ctx.put("terms", terms);
        ctx.put("translation_terms", tt);
        c.put("context", ctx);
        c.put("translation", new JSONObject().put("type", "one_way").put("target_language", target));
        return c;
    }

    /**
     * Called on connect failure and on close; a socket that carried data, or failed after 8 s,
     * keeps its route.
     */
    private void routeFailed() {
        // соединение не заработало за 8 с — переключаемся на следующий маршрут
        if (!connWorked && System.currentTimeMillis() - connStart < 8000 && urls.length > 1) {
            // Cycles to the next route, e.g. with two routes, 0 becomes 1 and 1 becomes 0.
            route = (route % urls.length + 1) % urls.length;
        }
    }

    private final WsClient.Listener wsListener = new WsClient.Listener() {
        @Override public void onText(String text) {
            JSONObject j;
            try { j = new JSONObject(text); } catch (JSONException e) { return; }
            // Server errors 400 to 403 are fatal and block reconnection; other errors only show a
            // persistent status, and the close that follows retries.
            if (j.has("error_code") || j.has("error_type")) {
                int code = j.optInt("error_code");
                String msg = j.optString("error_message", j.optString("error_type"));
                if (code == 400 || code == 401 || code == 402 || code == 403) fatalError(msg);
                else status(msg, true);
                return;
            }
            JSONArray toks = j.optJSONArray("tokens");
            if (j.optLong("total_audio_proc_ms") > 0 || (toks != null && toks.length() > 0)) {
                connWorked = true; // канал живой
            }
            // Each sentence that the new tokens complete goes to translation before the overlay is
            // redrawn.
            for (Captions.Utt done : caps.onTokens(toks)) afterSentence(done);
            scheduleRender();
        }

        @Override public void onClosed(int code, String reason) {
            wsReady = false;
            ws = null;
            // Text still pending when the socket closes is flushed as finished sentences, so it is
            // translated and kept on screen.
            for (Captions.Utt done : caps.flush()) afterSentence(done);
            scheduleRender();
            routeFailed();
            if (active && !fatal) reconnectLater();
        }
    };

    private void reconnectLater() {
        if (!active || fatal) return;
        retry++;
        status(L.t("st_reconnect"), true);
        // Exponential backoff capped at 30 s: retry 1 waits 1 s, retry 3 waits 4 s, and from retry
        // 6 on the 32 s shift is clipped to 30 s.
        long delay = Math.min(30_000L, 1000L << Math.min(5, retry - 1));
        // Posted on the main thread; connect() then moves the work onto the net executor.
        ui.postDelayed(this::connect, delay);
    }

    private void fatalError(String msg) {
        // Set before closing, so the onClosed callback this close triggers does not schedule a
        // reconnect.
        fatal = true;
        wsReady = false;
        WsClient c = ws;
        if (c != null) c.close();
        status(msg, true);
    }

    // ===== расход =====

    private void reportUsage() {
        // Reports only whole seconds or more, e.g. 2500 ms pending is sent as Math.round(2.5) = 3
        // seconds.
        long delta = sentMs.get() - reportedMs.get();
        if (delta < 1000) return;
        // Marked reported before the request, so a tick during the request does not bill the same
        // audio twice.
        reportedMs.addAndGet(delta);
        String t = token;
        new Thread(() -> {
            try {
                Api.post("/api/usage/soniox", t,
                        new JSONObject().put("seconds", Math.round(delta / 1000.0)));
            } catch (Exception e) {
                reportedMs.addAndGet(-delta); // вернём, отчёт повторится
            }
        }).start();
    }

    private final Runnable usageTick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            reportUsage();
            ui.postDelayed(this, 120_000);
        }
    };

    private final Runnable keepalive = new Runnable() {
        @Override public void run() {
            if (!active) return;
            WsClient c = ws;
            // The keepalive is sent on the net thread, so it cannot interleave with connect or
            // close frames.
            if (c != null && wsReady) net.execute(() -> {
                try { c.sendText("{\"type\":\"keepalive\"}"); } catch (Exception ignored) { }
            });
            ui.postDelayed(this, 8_000);
        }
    };

    // ===== перевод фраз LLM-прокси =====

    private void afterSentence(Captions.Utt u) {
        String text = u.orig();
        String from = u.lang;
        if (text.isEmpty() || llmOff || !active) return;
        final JSONArray hist;
        // History is updated under its own lock and copied by a serialize-parse round trip, so the
        // queued task works on a snapshot of at most 6 entries.
        synchronized (history) {
            try { history.put(new JSONObject().put("src", from).put("text", text)); } catch (JSONException ignored) { }
            while (history.length() > 6) history.remove(0);
            try { hist = new JSONArray(history.toString()); } catch (JSONException e) { return; }
        }
        final String dst;
        if (target.equals(from)) {
            // речь уже на целевом языке — переводим на второй язык
            if (second.isEmpty() || text.length() < 2) return;
            dst = second;
        } else {
            // Foreign speech is only re-translated into the target when refinement is enabled and
            // the sentence has at least 6 characters.
            if (!prefs.refine() || text.length() < 6) return;
            dst = target;
        }
        llm.execute(() -> {
            if (!active || llmOff) return;
            try {
                String out = Api.translate(token, text, from, dst, hist);
                if (out == null) return;
                // A result in the target language replaces the streamed translation as refined; a
                // second-language result goes to extra.
                if (dst.equals(target)) u.refined = out;
                else u.extra = out;
                caps.touch();
                scheduleRender();
            } catch (Api.ApiError e) {
                // квота или оплата исчерпаны — дальше без перевода LLM
                if (e.status == 429 || e.status == 402 || e.status == 401) llmOff = true;
            } catch (Exception ignored) { }
        });
    }

    // ===== захват звука =====

    private void audioLoop() {
        AudioRecord rec = null;
        boolean routedMic = micMode;
        // Playback is captured at RATE * 3 = 48000 Hz and decimated by 3, while microphone audio
        // is recorded at RATE directly.
        int srate = routedMic ? RATE : RATE * 3; // захват воспроизведения — 48 кГц
        try {
            AudioFormat fmt = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(srate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build();
            int minb = AudioRecord.getMinBufferSize(srate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // буфер не меньше полсекунды PCM
            AudioRecord.Builder b = new AudioRecord.Builder()
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(Math.max(minb * 2, srate / 2 * 2));
            if (routedMic) {
                // источник, настроенный для распознавания речи
                b.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            } else {
                // Only media, game and unknown usages are captured, so audio with other usages
                // does not reach recognition.
                AudioPlaybackCaptureConfiguration cfg =
                        new AudioPlaybackCaptureConfiguration.Builder(projection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                .build();
                b.setAudioPlaybackCaptureConfig(cfg);
            }
            rec = b.build();
            rec.startRecording();
        } catch (SecurityException | IllegalArgumentException | IllegalStateException
                 | UnsupportedOperationException e) {
            // запись недоступна — сообщаем пользователю, а не роняем процесс
            if (rec != null) rec.release();
            // Fatal, so no reconnect runs for a session that cannot record.
            fatalError(L.t("need_mic"));
            return;
        }

        // 4800 shorts at 48 kHz, or 1600 in microphone mode, both 100 ms.
        short[] big = new short[srate / 10]; // 100 мс
        final ArrayDeque<byte[]> ring = new ArrayDeque<>(); // кольцо для предречи
        boolean speaking = true; // стартуем открытыми — первые слова не теряем
        long sil = 0;
        long voiceAt = SystemClock.elapsedRealtime();
        boolean alerted = false;

        try {
            while (active) {
                int n = rec.read(big, 0, big.length);
                // A failed or empty read backs off 20 ms instead of spinning.
                if (n <= 0) { SystemClock.sleep(20); continue; }
                // Reading continues while paused so the recorder keeps draining, and the held
                // audio is dropped so stale sound is not sent on resume.
                if (paused) { ring.clear(); continue; }

                short[] s16 = routedMic ? big : decimate3(big, n);
                int m = routedMic ? n : n / 3;
                double sum = 0;
                for (int i = 0; i < m; i++) sum += (double) s16[i] * s16[i];
                // RMS of the block as a fraction of full scale, compared with a fixed threshold;
                // an empty block counts as unvoiced.
                boolean voiced = m > 0 && Math.sqrt(sum / m) / 32768.0 > 0.008;
                // Duration of the outgoing chunk, e.g. 1600 samples * 1000 / 16000 = 100 ms.
                long ms = m * 1000L / RATE;
                byte[] chunk = toBytes(s16, m);
                long now = SystemClock.elapsedRealtime();

                if (voiced) {
                    sil = 0;
                    // The silence hint is withdrawn as soon as sound returns.
                    if (alerted) { alerted = false; status(listenText(), false); }
                    if (!speaking) {
                        speaking = true;
                        // предречь: до 400 мс перед началом слова
                        while (!ring.isEmpty()) send(ring.pollFirst(), 0);
                    }
                    voiceAt = now;
                } else {
                    sil += ms;
                }
                // Silence accumulates only over unvoiced blocks, so about 16 quiet 100 ms blocks
                // in a row close the gate.
                if (speaking && sil > 1500) speaking = false; // больше 1,5 с тишины

                if (speaking) {
                    send(chunk, ms);
                } else {
                    // While quiet, the 4 newest chunks (about 400 ms) are kept and the oldest
                    // dropped.
                    ring.addLast(chunk);
                    while (ring.size() > 4) ring.pollFirst();
                }

                // долго нет звука — подсказка пользователю
                if (!routedMic && !alerted && caps.isEmpty()
                        && now - voiceAt > 15_000 && now - startedAt > 15_000 && wsReady) {
                    alerted = true;
                    status(L.t("st_silent"), true);
                }
            }
        } finally {
            try { rec.stop(); } catch (IllegalStateException ignored) { }
            rec.release();
        }
    }

    /**
     * Writes a chunk only when a ready client exists, and adds the audio to the billed total only
     * after a successful write.
     */
    private void send(byte[] chunk, long ms) {
        WsClient c = ws;
        if (c == null || !wsReady) return;
        try {
            c.sendBinary(chunk, chunk.length);
            // Held pre-speech chunks are sent with ms 0, so their duration comes from the byte
            // count, e.g. 3200 bytes / 2 = 1600 samples = 100 ms.
            sentMs.addAndGet(ms <= 0 ? (chunk.length / 2) * 1000L / RATE : ms);
        } catch (Exception e) {
            // A failed write closes the client and the chunk is not counted.
            c.close();
        }
    }

    /** Понижение частоты в 3 раза простым усреднением соседних отсчётов. */
    static short[] decimate3(short[] in, int n) {
        // The 1 or 2 samples left over when n is not a multiple of 3 are dropped; the sum of three
        // shorts fits easily in an int, e.g. 3, 6, 9 average to 6.
        short[] out = new short[n / 3];
        for (int i = 0, j = 0; j < out.length; j++, i += 3) {
            out[j] = (short) ((in[i] + in[i + 1] + in[i + 2]) / 3);
        }
        return out;
    }

    /**
     * Packs 16-bit samples little-endian, matching the pcm_s16le format in the config; e.g. 0x1234
     * becomes bytes 0x34, 0x12.
     */
    static byte[] toBytes(short[] s, int n) {
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            b[i * 2] = (byte) (s[i] & 0xFF);
            b[i * 2 + 1] = (byte) ((s[i] >> 8) & 0xFF);
        }
        return b;
    }

    // ===== UI, уведомление, остановка =====

    private String listenText() {
        return L.t(micMode ? "st_listen_mic" : "st_listen_media");
    }

    private String curStatus = "";

    /**
     * Always applied on the main thread; the overlay is only updated while the session is active,
     * and persist is passed through to it.
     */
    private void status(String text, boolean persist) {
        ui.post(() -> {
            curStatus = text;
            if (overlay != null && active) overlay.setStatus(text, persist);
        });
    }

    private boolean renderPending;
    /**
     * Coalesces redraws: the first request schedules a render 80 ms later, and any requests before
     * it runs are absorbed into that render.
     */
    private void scheduleRender() {
        ui.post(() -> {
            if (renderPending) return;
            renderPending = true;
            // короткая задержка склеивает частые перерисовки в одну
            ui.postDelayed(() -> {
                renderPending = false;
                if (overlay != null && active) {
                    // At least one caption line is shown even when the preference holds 0 or less.
                    overlay.render(caps.view(Math.max(1, prefs.lines()), target, prefs.showOrig()));
                }
            }, 80);
        });
    }

    // ===== Overlay.Callbacks =====

    @Override public void togglePause() {
        // Flipping the flag is enough for the audio loop, which checks it on every block; the
        // notification is rebuilt so its button label follows.
        paused = !paused;
        status(paused ? L.t("st_paused") : listenText(), paused);
        updateNotification();
    }

    @Override public boolean paused() {
        return paused;
    }

    @Override public void lockChanged(boolean locked) {
        updateNotification();
    }

    @Override public void settingsChanged() {
        scheduleRender();
    }

    /**
     * Idempotent teardown: clears active first so all loops and callbacks stop, cancels every
     * pending main-thread task, then closes the socket on the net thread, and hides the overlay.
     */
    @Override public void stopAll() {
        boolean was = active;
        active = false;
        running = false;
        ui.removeCallbacksAndMessages(null);
        WsClient c = ws;
        ws = null;
        wsReady = false;
        if (c != null) net.execute(() -> { // пустое сообщение завершает поток, затем закрываем
            try { c.sendText(""); } catch (Exception ignored) { }
            c.close();
        });
        if (overlay != null) {
            overlay.hide();
            overlay = null;
        }
        if (projection != null) {
            try { projection.stop(); } catch (RuntimeException ignored) { }
            projection = null;
        }
        // Pending usage is reported only if this call ended an active session.
        if (was) reportUsage();
        // shutdown still runs the already queued close, while shutdownNow interrupts a translation
        // in flight.
        net.shutdown();
        llm.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Covers the system destroying the service without an explicit stop.
        if (active) stopAll();
        super.onDestroy();
    }

    // ===== уведомление =====

    private void createChannel() {
        // Low importance and no badge, so the ongoing session notification stays quiet.
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel("captions",
                L.t("n_title"), NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Each button uses its own action and request code, so the three PendingIntents stay separate.
     */
    private PendingIntent svc(String action, int rc) {
        return PendingIntent.getService(this, rc,
                new Intent(this, CaptionService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Labels come from the current paused and lock state, so each rebuild shows the opposite
     * action on its buttons.
     */
    private Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean locked = overlay != null && overlay.locked();
        return new Notification.Builder(this, "captions")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(L.t("n_title"))
                .setContentText(paused ? L.t("st_paused") : listenText())
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                        L.t(paused ? "n_resume" : "n_pause"), svc(A_PAUSE, 1)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_lock_lock),
                        L.t(locked ? "n_unlock" : "n_lock"), svc(A_LOCK, 2)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                        L.t("n_stop"), svc(A_STOP, 3)).build())
                .build();
    }

    private void updateNotification() {
        // After stopAll nothing is reposted, so the removed notification does not come back.
        if (!active) return;
        getSystemService(NotificationManager.class).notify(NID, buildNotification());
    }
}
