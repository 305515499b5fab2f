/*
 * Speaks text for the page. Without a voice server the system TextToSpeech speaks; with one, the
 * audio comes from VoiceCache.get into the cache and plays through MediaPlayer. Start, end and
 * failure go to the page as tts_start, tts_end and tts_error with the request id.
 */
package pro.seldevan.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;

import org.json.JSONObject;

final class Tts {
    private final Context ctx;
    private final Net.Sink sink;
    private final TextToSpeech tts;
    private MediaPlayer mp;
    /** Bumped by every speak and stop, so a voice that arrives late for an old request stays silent. */
    private volatile int gen;

    Tts(Context c, Net.Sink s) {
        ctx = c; sink = s;
        tts = new TextToSpeech(c, st -> {});
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { send("tts_start", id, null); }
            @Override public void onDone(String id) { send("tts_end", id, null); }
            @Override public void onError(String id) { send("tts_error", id, "голос телефона не сработал"); }
        });
    }

    private void send(String type, String id, String err) {
        try {
            JSONObject o = new JSONObject().put("id", id);
            if (err != null) o.put("error", err);
            sink.event(type, o);
        } catch (Exception ignored) {}
    }

    /** url empty: the phone's voice; otherwise the voice server at url with key. */
    void speak(final String id, final String text, final String url, final String key) {
        stop();
        final int g = gen;
        if (url == null || url.isEmpty()) {
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS)
                send("tts_error", id, "голос телефона недоступен");
            return;
        }
        new Thread(() -> {
            try {
                File f = VoiceCache.get(ctx.getCacheDir(), id, url, key, text);
                synchronized (Tts.this) {
                    if (g != gen) return;
                    mp = new MediaPlayer();
                    mp.setDataSource(f.getAbsolutePath());
                    mp.setOnCompletionListener(p -> { done(p); send("tts_end", id, null); });
                    mp.setOnErrorListener((p, w, x) -> { done(p); send("tts_error", id, "звук не проигрался"); return true; });
                    mp.prepare();
                    mp.start();
                }
                send("tts_start", id, null);
            } catch (Throwable t) {
                send("tts_error", id, String.valueOf(t.getMessage()));
            }
        }, "tts-" + id).start();
    }

    private synchronized void done(MediaPlayer p) {
        p.release();
        if (mp == p) mp = null;
    }

    synchronized void stop() {
        gen++;
        tts.stop();
        if (mp != null) { try { mp.stop(); } catch (Throwable ignored) {} mp.release(); mp = null; }
    }

    void shutdown() {
        stop();
        tts.shutdown();
    }
}
