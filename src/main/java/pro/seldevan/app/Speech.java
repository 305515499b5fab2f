package pro.seldevan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Распознавание речи: встроенным в телефон SpeechRecognizer или записью до паузы с отправкой на сервер STT. */
public final class Speech {
    private final Context ctx; private final Net.Sink sink; private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer rec;
    private boolean renew = false;                    // пересоздать распознаватель при следующем запуске
    private boolean noReady = false;                  // запуск был, но onReadyForSpeech ещё не пришёл
    private boolean active = false;                   // идёт распознавание
    volatile boolean btMic = true;                    // разрешён ли Bluetooth-микрофон
    volatile boolean holdRec = false;                 // серверный путь: не обрывать запись по паузе, писать до потолка
    private static boolean noLangSwitch = false;      // авто-RU/EN не поддерживается распознавателем — дальше только один язык
    private volatile int gen;                         // номер запроса: устаревшие запуски не выполняются
    volatile int extraMs = 0;                         // добавка к паузе конца речи, мс
    private volatile boolean recording, finish;
    private volatile int take;                        // номер серверной записи: новый запуск после cancel не оживляет прежнюю
    volatile boolean longPause = false;
    volatile String lang1 = "ru", lang2 = "";         // lang2 — второй язык для авто-определения
    public Speech(Context c, Net.Sink s) { ctx = c; sink = s; }

    /** Есть ли встроенное (в телефоне) распознавание. */
    public static boolean systemAvailable(Context c) {
        return SpeechRecognizer.isRecognitionAvailable(c);
    }
    private void send(String type, JSONObject o) { sink.event(type, o); }
    /**
     * The "g" field lets the receiver discard events from older requests.
     */
    private void send(int g, String type, JSONObject o) { try { o.put("g", g); } catch (Exception ignore) {} send(type, o); }
    private static JSONObject o() { return new JSONObject(); }

    /** Глушит медиа, уведомления и системные звуки на время диктовки; без quiet(false) звук вернётся сам через 2 минуты. */
    private static final int[] BEEP_STREAMS = new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM};
    private final Set<Integer> muted = new HashSet<Integer>();
    private final Runnable unmuteR = new Runnable() { public void run() { unmuteNow(); } };
    public void quiet(final boolean b) {
        main.post(new Runnable() { public void run() {
            main.removeCallbacks(unmuteR);
            // quiet(false) unmutes after 900 ms. A quiet(true) within that time cancels the
            // pending unmute, so the sound stays off.
            if (!b) { main.postDelayed(unmuteR, 900); }
            else {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                for (int s : BEEP_STREAMS) {
                    // Only streams that were not muted before are muted and remembered, so
                    // unmuting never undoes mutes that were already on.
                    try { if (!muted.contains(s) && !am.isStreamMute(s)) { am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0); muted.add(s); } }
                    catch (Throwable ignore) {}
                }
                // The list is saved to prefs so restoreBeeps can undo the mutes after a restart.
                saveMuted();
                main.postDelayed(unmuteR, 120_000);   // авто-откат, чтобы звук не остался заглушённым
            }
        }});
    }
    private void unmuteNow() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        for (int s : muted) { try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0); } catch (Throwable ignore) {} }
        muted.clear(); saveMuted();
    }
    private static final String PREF_BEEP_MUTED = "beep_muted";
    private void saveMuted() {
        StringBuilder sb = new StringBuilder();
        for (int s : muted) sb.append(sb.length() > 0 ? "," : "").append(s);
        ctx.getSharedPreferences("seldevan", Context.MODE_PRIVATE).edit().putString(PREF_BEEP_MUTED, sb.toString()).apply();
    }
    /** Возвращает громкость потоков, сохранённых в prefs как заглушённые, и очищает запись. */
    public static void restoreBeeps(Context c) {
        SharedPreferences p = c.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
        String s = p.getString(PREF_BEEP_MUTED, "");
        if (s.isEmpty()) return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // A bad entry is skipped; the remaining streams are still unmuted.
        for (String x : s.split(",")) { try { am.adjustStreamVolume(Integer.parseInt(x.trim()), AudioManager.ADJUST_UNMUTE, 0); } catch (Throwable ignore) {} }
        p.edit().putString(PREF_BEEP_MUTED, "").apply();
    }

    /** Возвращаем звук, отпускаем Bluetooth и освобождаем распознаватель. */
    public void release() { main.removeCallbacks(unmuteR); unmuteNow(); BtMic.offNow(ctx); main.post(new Runnable() { public void run() {
        if (rec != null) { try { rec.destroy(); } catch (Throwable ignore) {} rec = null; }
    }}); }
    // ===== Bluetooth-наушник как микрофон =====
    private boolean btUp(int g) { boolean st = false;
        if (btMic && BtMic.available(ctx)) { boolean was = BtMic.isOn(); st = BtMic.start(ctx, 2500);
            // stt_bt is sent only when BT was off before this call.
            if (!was) try { send(g, "stt_bt", o().put("on", st)); } catch (Exception ig) {} }   // сообщаем, только если до этого не был включён
        return st;
    }
    /** Распознавание встроенным в телефон SpeechRecognizer; при доступном BT-микрофоне сначала поднимаем его в фоне. */
    public void listenSystem(final int g) {
        gen = g;
        final Runnable go = new Runnable() { public void run() { try {
            // A start that has been superseded by a newer listenSystem or listenServer call does
            // nothing.
            if (g != gen) return;
            // If noReady is still set, the previous start never got onReadyForSpeech, so that
            // recognizer is not reused.
            if (rec != null && (renew || noReady)) { try { rec.destroy(); } catch (Throwable ig) {} rec = null; }   // нужно пересоздать или прошлый запуск не дошёл до готовности
            if (rec == null) { rec = SpeechRecognizer.createSpeechRecognizer(ctx); renew = false; }              // создаём лениво
            else if (active) try { rec.cancel(); } catch (Throwable ig) {}               // уже слушает — сбрасываем
            final long t0 = SystemClock.elapsedRealtime();
            final boolean[] ready = {false};
            final boolean sw = lang2 != null && !lang2.isEmpty() && !noLangSwitch;       // надо ли пытаться авто‑RU/EN (после отказа — только один язык)
            active = true; noReady = true;
            rec.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) { ready[0] = true; noReady = false; send(g, "stt_start", o()); }
                public void onBeginningOfSpeech() {}
                // Maps RMS dB from -2..10 onto 0..1. For example, 4 dB gives 0.5.
                public void onRmsChanged(float rms) { try { send(g, "stt_level", o().put("v", Math.max(0, Math.min(1, (rms + 2) / 12.0)))); } catch (Exception ig) {} }  // уровень 0..1
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() { send(g, "stt_end", o()); }
                public void onError(int e) {   // 5 (CLIENT) сразу после старта, до готовности — игнорируем
                    // An ERROR_CLIENT that arrives within 600 ms of start and before readiness is
                    // dropped. active stays true and the session continues.
                    if (e == SpeechRecognizer.ERROR_CLIENT && !ready[0] && SystemClock.elapsedRealtime() - t0 < 600) return;
                    active = false; noReady = false;
                    // 12/13 — язык не поддерживается: если пробовали авто-RU/EN и готовности не было, перезапускаем на одном языке
                    if ((e == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || e == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && !ready[0] && sw) {
                        noLangSwitch = true;    // дальше только один язык
                        main.post(new Runnable() { public void run() { listenSystem(g); } });
                        return;
                    }
                    // Движок прерван/занят/отключён — убираем из rec и уничтожаем через main; следующий listenSystem создаст новый
                    if ((e == SpeechRecognizer.ERROR_CLIENT || e == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || e == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) && rec != null) {
                        // rec is cleared right away, so the next listenSystem builds a fresh
                        // recognizer instead of reusing this one.
                        final SpeechRecognizer old = rec; rec = null;
                        main.post(new Runnable() { public void run() { try { old.destroy(); } catch (Throwable ig) {} } }); }

                    // Микрофон свободен — отпускаем BT
                    BtMic.stopSoon();
                    try { send(g, "stt_error", o().put("code", e).put("msg", errText(e))); } catch (Exception ig) {} }
                public void onResults(Bundle b) {
                    active = false; noReady = false; BtMic.stopSoon();               // микрофон свободен — отпускаем BT
                    ArrayList<String> hyp = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    try { send(g, "stt_result", o().put("text", hyp != null && !hyp.isEmpty() ? hyp.get(0) : "")); } catch (Exception ig) {} }
                public void onPartialResults(Bundle b) {   // промежуточный текст
                    ArrayList<String> hyp = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (hyp != null && !hyp.isEmpty()) { try { send(g, "stt_partial", o().put("text", hyp.get(0))); } catch (Exception ig) {} } }
                public void onEvent(int t, Bundle b) {}
            });
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Any lang1 other than "en" is treated as Russian.
            String r1 = "en".equals(lang1) ? "en-US" : "ru-RU";     // основной язык
            String r2 = "en".equals(lang1) ? "ru-RU" : "en-US";     // второй язык для авто-определения
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, r1);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, r1);
            if (sw) {   // авто-определение RU/EN в одной сессии
                ArrayList<String> langs = new ArrayList<String>(Arrays.asList(r1, r2));
                it.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
                it.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, langs);
                it.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced");       // переключение языка внутри сессии
                it.putStringArrayListExtra(RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, langs);
            } else it.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);   // один язык — возвращать только его
            it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);   // промежуточные результаты
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);        // только лучший вариант
            // Worked example: extraMs 500 gives 2500 ms of complete silence and 2100 ms of
            // possible completion. longPause ignores extraMs.
            it.putExtra("android.speech.extra.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", (long)(longPause ? 8000 : 2000 + extraMs));
            it.putExtra("android.speech.extra.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", (long)(longPause ? 6000 : 1600 + extraMs));
            it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
            rec.startListening(it);
        } catch (Throwable t) {   // движок не стартовал — сообщаем ошибку
            active = false; renew = true; BtMic.stopSoon();
            try { send(g, "stt_error", o().put("code", -1).put("msg", "распознавание телефона не запустилось: " + t.getMessage())); } catch (Exception ig) {}
        }}};
        // btUp runs on a background thread. go is posted only after btUp returns, so recognition
        // starts after the BT attempt.
        if (btMic && !BtMic.isOn() && BtMic.available(ctx)) {          // BT не поднят — поднимаем в фоне, распознавание запускаем на main
            new Thread(new Runnable() { public void run() { btUp(g); main.post(go); } }, "btmic").start();
        } else {
            // If BT is already on, btUp is called again so BtMic.start runs again.
            if (BtMic.isOn()) btUp(g);                                     // уже поднят — продлеваем
            main.post(go);
    }}
    /**
     * finish ends the server recording loop normally, so the audio is still checked and uploaded.
     * The phone recognizer is asked to stop listening.
     */
    public void stop() { finish = true; main.post(new Runnable() { public void run() { if (rec != null) try { rec.stopListening(); } catch (Throwable ig) {} } }); }
    /**
     * recording=false makes the server loop drop its audio. On the phone path, cancel is called
     * only while a session is active.
     */
    public void cancel() { recording = false; BtMic.stopSoon(); main.post(new Runnable() { public void run() {   // отмена — освобождаем BT
        if (rec != null && active) try { rec.cancel(); } catch (Throwable ig) {} active = false; } }); }

    private static String errText(int e) {
        String m;
        switch (e) {
            case SpeechRecognizer.ERROR_AUDIO: m = "микрофон недоступен"; break;
            case SpeechRecognizer.ERROR_CLIENT: m = "распознавание прервано"; break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: m = "нет разрешения на микрофон"; break;
            case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: m = "нет сети для распознавания"; break;
            case SpeechRecognizer.ERROR_NO_MATCH: m = "не расслышал"; break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: m = "не услышал речи"; break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: m = "распознавание занято"; break;
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: m = "служба распознавания переподключается"; break;
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: m = "распознаватель телефона не знает этого языка — нужен русский в настройках голосового ввода"; break;
            default: m = "ошибка распознавания " + e;
        }
        return m;
    }

    /** Записывает речь до паузы и распознаёт её на сервере STT. */
    public void listenServer(final int g, final String url, final String key, final String model) {
        // A second call while recording is ignored. hold is read once, so changing holdRec later
        // does not affect this recording.
        if (recording) return; gen = g; final boolean hold = holdRec; recording = true; finish = false; final int mine = ++take;
        new Thread(new Runnable() { public void run() {
            AudioRecord ar = null;
            try {
                int rate = 16000, bufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int src = btUp(g) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION;
                // The buffer is at least 16000 bytes, about 0.5 s of 16-bit mono audio, even if
                // the minimum size is smaller.
                ar = new AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufSize, rate));
                ar.startRecording();
                send(g, "stt_start", o());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                short[] buf = new short[800];                 // 50 мс
                double noise = 300, peak = 0; int frames = 0, loud = 0, quiet = 0; boolean speaking = false;
                // Worked example: extraMs 500 gives 500/50 + 30 = 40 quiet frames, about 2 s.
                int hangFrames = extraMs / 50 + 30;           // тишина после речи: 30 кадров (~1.5 с) плюс extraMs
                while (recording && !finish && mine == take) {
                    // A read error or an empty read ends the loop, and whatever audio was
                    // collected goes on to the speech check.
                    int n = ar.read(buf, 0, buf.length); if (n <= 0) break;
                    double sq = 0; for (int i = 0; i < n; i++) sq += buf[i] * buf[i];
                    double rms = Math.sqrt(sq / n);
                    byte[] b = new byte[n * 2];
                    // Samples are stored little-endian, which is the byte order the WAV data chunk
                    // expects.
                    for (int i = 0; i < n; i++) { b[i * 2] = (byte) (buf[i] & 0xff); b[i * 2 + 1] = (byte) ((buf[i] >> 8) & 0xff); }
                    bos.write(b); frames++; peak = Math.max(peak, rms);
                    send(g, "stt_level", o().put("v", Math.min(1, rms / 4000.0)));   // уровень громкости
                    // After 20 frames (1 s), if the peak RMS is still below 25 on
                    // VOICE_RECOGNITION, recording restarts once on MIC. The src change stops this
                    // from repeating. bos is cleared, so the silent second is not uploaded, and
                    // noise is calibrated again.
                    if (frames == 20 && peak < 25 && src == MediaRecorder.AudioSource.VOICE_RECOGNITION) {   // первую секунду почти тишина — переходим на обычный микрофон
                        try { ar.stop(); ar.release(); } catch (Throwable ig) {}
                        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufSize, rate));
                        ar.startRecording(); src = MediaRecorder.AudioSource.MIC;
                        bos.reset(); frames = 0; peak = 0; noise = 300;
                        continue;
                    }
                    // The first 6 frames (about 300 ms) only set the noise floor, which never
                    // drops below 150. These frames are still written to bos.
                    if (frames < 6) { noise = Math.max(150, (noise + rms) / 2); continue; }   // калибровка шума
                    // Worked example: with noise 300, a frame counts as loud above 300*2.2+120 =
                    // 780 RMS.
                    boolean isLoud = rms > noise * 2.2 + 120;
                    // loud is never reset, so speaking becomes true after the third loud frame,
                    // whether or not the loud frames are consecutive. A loud frame resets the
                    // quiet run.
                    if (isLoud) { loud++; quiet = 0; if (loud >= 3) speaking = true; }
                    else { quiet++; if (!speaking) noise = noise * 0.95 + rms * 0.05; }       // шум уточняем, пока речи не было
                    // Each frame is 800 samples at 16 kHz, so 50 ms. Without hold, recording stops
                    // after hangFrames of quiet following speech, after 160 frames (about 8 s)
                    // with no speech, or at 300 frames (about 15 s). With hold it stops only at
                    // 2400 frames (about 2 min) or on stop/cancel. frames restarts from 0 after
                    // the microphone switch.
                    if (hold ? frames <= 2400 : !((speaking && quiet >= hangFrames) || (!speaking && frames > 160) || frames > 300)) continue;
                    break;                                    // речь была и замолчал, или без речи ~8 с, или потолок ~15 с (в hold — ~2 мин)
                }
                ar.stop();
                send(g, "stt_end", o());
                // recording is false, or a newer recording has started, here only after cancel().
                // In that case nothing is uploaded, and ERROR_CLIENT reports the cancellation.
                if (!recording || mine != take) { send(g, "stt_error", o().put("code", SpeechRecognizer.ERROR_CLIENT).put("msg", "отменено")); return; }
                // recording is cleared before the upload. A new listenServer can then start while
                // this request is still being sent, and cancel() no longer affects it.
                recording = false;   // речь засчитана, если были громкие кадры или пик заметно выше шума
                // Worked example: with noise 300, a peak above 300*1.8+60 = 600 counts as speech
                // even if speaking never became true.
                boolean heard = speaking || peak > noise * 1.8 + 60;
                // In hold mode, a weaker fallback applies: at least 8 frames recorded and a peak
                // above 40.
                if (hold && !heard) heard = frames >= 8 && peak > 40;
                if (!heard) {   // тишина — на сервер не отправляем
                    send(g, "stt_error", o().put("code", SpeechRecognizer.ERROR_SPEECH_TIMEOUT).put("msg", "не услышал речи (громкость " + Math.round(peak)
                            + ", шум " + Math.round(noise) + (src == MediaRecorder.AudioSource.MIC ? ", микрофон" : "") + ")"));
                    return; }
                byte[] pcm = bos.toByteArray();
                byte[] wav = wav(pcm, rate);
                JSONObject params = new JSONObject().put("model", model != null && !model.isEmpty() ? model : "whisper-1")
                        .put("language", "en".equals(lang1) ? "en" : "ru");
                String res = Net.postMultipart(url, key, wav, "speech.wav", "audio/wav", params);
                // If the reply is not JSON or has no "text" field, the raw reply is used as the
                // text.
                String txt = res; try { txt = new JSONObject(res).optString("text", res); } catch (Exception ig) {}
                // cut — запись оборвана по потолку длины (кроме hold)
                send(g, "stt_result", o().put("text", txt.trim()).put("cut", !hold && frames > 300));
            } catch (Throwable t) { try { send(g, "stt_error", o().put("code", -2).put("msg", String.valueOf(t.getMessage()))); } catch (Exception ig) {} }
            finally { if (mine == take) { recording = false; BtMic.stopSoon(); } if (ar != null) try { ar.release(); } catch (Throwable ig) {} }
        } }, "record").start();
    }

    /** PCM 16-bit mono → WAV. */
    static byte[] wav(byte[] pcm, int rate) {
        int len = pcm.length; byte[] h = new byte[44];
        String[] s = {"RIFF", "WAVE", "fmt ", "data"};
        // The RIFF size is the file length minus the 8-byte RIFF header: 44 + len - 8 = len + 36.
        System.arraycopy(s[0].getBytes(), 0, h, 0, 4); le(h, 4, len + 36);
        System.arraycopy(s[1].getBytes(), 0, h, 8, 4);
        // fmt chunk: size 16, format 1 (PCM), 1 channel.
        System.arraycopy(s[2].getBytes(), 0, h, 12, 4); le(h, 16, 16); h[20] = 1; h[22] = 1;
        // Byte rate is rate*2 and block align is 2, which holds only for mono 16-bit. At 16 kHz
        // the byte rate is 32000.
        le(h, 24, rate); le(h, 28, rate * 2); h[32] = 2; h[34] = 16;
        System.arraycopy(s[3].getBytes(), 0, h, 36, 4); le(h, 40, len);
        byte[] out = new byte[44 + len]; System.arraycopy(h, 0, out, 0, 44); System.arraycopy(pcm, 0, out, 44, len); return out;
    }
    /**
     * Writes v as 4 bytes, little-endian.
     */
    private static void le(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >> 8); b[o + 2] = (byte) (v >> 16); b[o + 3] = (byte) (v >> 24); }
}
