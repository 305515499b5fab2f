/*
 * The one radio player. get keeps a single instance for the process, which current returns to
 * RadioService. play streams a url through MediaPlayer; every change of state (preparing,
 * playing, paused, stopped, error) goes to RadioService.sync, so its notification and media
 * session follow, and to the page as a "radio" event. A pause from a loss of audio focus is not
 * the user's, and focus coming back resumes it.
 */
package pro.seldevan.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.json.JSONObject;

final class Radio implements AudioManager.OnAudioFocusChangeListener {
    private static Radio one;

    private final Context ctx;
    private Net.Sink sink;
    private MediaPlayer mp;
    private String url = "", title = "", state = "stopped", by = "";

    private Radio(Context c) { ctx = c; }

    static synchronized Radio get(Context c, Net.Sink s) {
        if (one == null) one = new Radio(c.getApplicationContext());
        one.sink = s;
        return one;
    }

    static synchronized Radio current() { return one; }

    synchronized void play(String u, String t) {
        release();
        url = u == null ? "" : u; title = t == null ? "" : t;
        final MediaPlayer p = new MediaPlayer();
        mp = p;
        try {
            p.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            p.setDataSource(url);
            p.setOnPreparedListener(x -> { synchronized (Radio.this) { if (mp == x) { x.start(); set("playing", "user"); } } });
            p.setOnErrorListener((x, w, e) -> { synchronized (Radio.this) { if (mp == x) { release(); set("error", ""); } } return true; });
            p.setOnCompletionListener(x -> { synchronized (Radio.this) { if (mp == x) { release(); set("stopped", ""); } } });
            focus().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            p.prepareAsync();
            set("preparing", "user");
        } catch (Throwable e) {
            release();
            set("error", "");
        }
    }

    synchronized void pause() { pause("user"); }

    private void pause(String who) {
        if (mp == null || !"playing".equals(state)) return;
        mp.pause();
        set("paused", who);
    }

    synchronized void resume() {
        if (mp != null && "paused".equals(state)) { mp.start(); set("playing", "user"); }
        else if (mp == null && !url.isEmpty()) play(url, title);
    }

    synchronized void stop() {
        release();
        set("stopped", "user");
    }

    synchronized String state() {
        try { return new JSONObject().put("state", state).put("title", title).put("url", url).toString(); }
        catch (Exception e) { return "{}"; }
    }

    @Override public synchronized void onAudioFocusChange(int f) {
        if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause("focus");
        else if (f == AudioManager.AUDIOFOCUS_GAIN && "paused".equals(state) && "focus".equals(by)) resume();
    }

    private AudioManager focus() { return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE); }

    private void release() {
        if (mp == null) return;
        try { mp.release(); } catch (Throwable ignored) {}
        mp = null;
        focus().abandonAudioFocus(this);
    }

    private void set(String st, String who) {
        state = st; by = who;
        RadioService.sync(ctx, st, title, who);
        try { if (sink != null) sink.event("radio", new JSONObject().put("state", st).put("title", title)); }
        catch (Exception ignored) {}
    }
}
