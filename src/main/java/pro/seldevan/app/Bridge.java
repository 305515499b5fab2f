/*
 * The page's way into the app, registered by MainActivity as window.Seldevan. Each method hands
 * one call on to the existing code: JSON from the page is parsed where the callee takes a
 * JSONObject, results go back as strings or booleans, and calls that touch views or start
 * activities run on the UI thread. Answers that come later arrive as events through N.ev.
 */
package pro.seldevan.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

final class Bridge {
    private final MainActivity a;
    private MediaPlayer preview;

    Bridge(MainActivity a) { this.a = a; }

    private SharedPreferences prefs() { return a.getSharedPreferences("seldevan", Context.MODE_PRIVATE); }

    private static String err(Throwable t) {
        try { return new JSONObject().put("error", String.valueOf(t.getMessage())).toString(); }
        catch (Exception e) { return "{}"; }
    }

    // ── start, permissions, screen ──
    @JavascriptInterface public String takePending() { return a.takePending(); }
    @JavascriptInterface public void askPermission(String perm) { a.runOnUiThread(() -> a.askPermission(perm)); }
    @JavascriptInterface public boolean has(String perm) { return a.has(perm); }
    @JavascriptInterface public void immersive(boolean full) { a.immersive(full); }
    @JavascriptInterface public void keepScreen(boolean on) { a.keepScreen(on); }
    @JavascriptInterface public void clearWebCache() { a.runOnUiThread(a::clearWebCache); }
    @JavascriptInterface public boolean notifyOn() { return Compat.notifyOn(a); }
    @JavascriptInterface public boolean canExact() { return Compat.canExact((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)); }
    @JavascriptInterface public boolean canFullScreen() { return Compat.canFullScreen(a); }
    @JavascriptInterface public String stallLast() { return prefs().getString("stall_last", ""); }

    // ── audio files ──
    @JavascriptInterface public void pickAudio(String id) { a.runOnUiThread(() -> a.pickAudio(id)); }
    /** path empty: the audio shared into the app. */
    @JavascriptInterface public void transcribe(String id, String path, String base, String key, String tier) {
        Uri u = path == null || path.isEmpty() ? a.sharedAudio : Uri.fromFile(new File(path));
        AudioFile.transcribe(a, u, base, key, tier, id);
    }

    // ── speech input ──
    @JavascriptInterface public void listenSystem(int g) { a.speech.listenSystem(g); }
    @JavascriptInterface public void listenServer(int g, String url, String key, String model) { a.speech.listenServer(g, url, key, model); }
    @JavascriptInterface public void speechStop() { a.speech.stop(); }
    @JavascriptInterface public void speechCancel() { a.speech.cancel(); }
    @JavascriptInterface public void quiet(boolean on) { a.speech.quiet(on); }
    @JavascriptInterface public boolean systemAvailable() { return Speech.systemAvailable(a); }
    @JavascriptInterface public String btMicInfo() { return BtMic.info(a); }

    // ── page HTTP ──
    @JavascriptInterface public void request(String id, String method, String url, String headers, String body, boolean stream, int timeoutMs) {
        Net.request(id, method, url, headers, body, stream, timeoutMs, a);
    }
    @JavascriptInterface public void abort(String id) { Net.abort(id); }

    // ── voice ──
    @JavascriptInterface public void speak(String id, String text, String url, String key) { a.tts.speak(id, text, url, key); }
    @JavascriptInterface public void ttsStop() { a.tts.stop(); }

    // ── alarms, timers, reminders ──
    @JavascriptInterface public String alarmPut(String json) {
        try { Alarms.put(a, new JSONObject(json)); return ""; } catch (Exception e) { return err(e); }
    }
    @JavascriptInterface public boolean alarmRemove(String id) { return Alarms.remove(a, id); }
    @JavascriptInterface public String alarmList() { return Alarms.list(a).toString(); }
    @JavascriptInterface public String alarmHistory() { return Alarms.history(a); }
    /** Items marked done from a notification (AlarmReceiver.made); taken once. */
    @JavascriptInterface public String takeDone() {
        synchronized (AlarmReceiver.class) {
            String s = prefs().getString("done_inbox", "[]");
            prefs().edit().putString("done_inbox", "[]").commit();
            return s;
        }
    }

    // ── alarm sounds ──
    @JavascriptInterface public void soundSet(String id) { Sounds.set(a, id); }
    @JavascriptInterface public String soundCurrent() { return Sounds.current(a); }
    @JavascriptInterface public void soundSoft(boolean on) { Sounds.setSoft(a, on); }
    @JavascriptInterface public synchronized boolean soundPreview(String id) {
        soundPreviewStop();
        preview = Sounds.play(a, id, false, 1f);
        return preview != null;
    }
    @JavascriptInterface public synchronized void soundPreviewStop() {
        if (preview != null) { try { preview.release(); } catch (Throwable ignored) {} preview = null; }
    }
    /** Copies a picked audio file in as the custom sound; soundSet("custom") then selects it. */
    @JavascriptInterface public boolean soundCustom(String path) {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(Sounds.customFile(a))) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return true;
        } catch (Exception e) { return false; }
    }

    // ── faces ──
    @JavascriptInterface public void faceSave(String id, String name, String color, String png) { Faces.save(a, id, name, color, png); }

    // ── calendar ──
    @JavascriptInterface public String calEvents(long from, long to) {
        try { return Cal.events(a.getContentResolver(), from, to).toString(); } catch (Exception e) { return err(e); }
    }
    @JavascriptInterface public String calAdd(String json) {
        try { return Cal.add(a.getContentResolver(), new JSONObject(json)).toString(); } catch (Exception e) { return err(e); }
    }
    @JavascriptInterface public boolean calOpenInsert(String json) {
        try { return Cal.openInsert(a, new JSONObject(json)); } catch (Exception e) { return false; }
    }

    // ── capture widget ──
    @JavascriptInterface public String widgetState() { return CaptureWidget.state(a).toString(); }
    @JavascriptInterface public void widgetSet(boolean on) { CaptureWidget.set(a, on); }
    @JavascriptInterface public boolean widgetPin() { return CaptureWidget.pin(a); }
    /** look: glass, light, dark or theme; body: the page's body classes, which tell a light theme. */
    @JavascriptInterface public void widgetLook(String look, String body) {
        prefs().edit().putString("widget_look", look).putString("look_body", body).apply();
        CaptureWidget.refresh(a);
    }

    // ── safe key ──
    @JavascriptInterface public String safeState() { return SafeKey.state(a); }
    @JavascriptInterface public void safeSave(String pass) { a.runOnUiThread(() -> SafeKey.save(a, pass)); }
    @JavascriptInterface public void safeOpen() { a.runOnUiThread(() -> SafeKey.open(a)); }
    @JavascriptInterface public void safeForget() { SafeKey.forget(a); }

    // ── close people, reminder sync, senior guard ──
    /** json: {base, token, link, cursor}; empty switches the watch off. */
    @JavascriptInterface public void closeWatch(String json) {
        prefs().edit().putString("close_watch", json == null ? "" : json).apply();
        CloseWatch.schedule(a, json != null && !json.isEmpty());
        CloseLive.apply(a);
    }
    @JavascriptInterface public void closeLive(boolean on) {
        prefs().edit().putBoolean("close_live", on).apply();
        CloseLive.apply(a);
    }
    /** json: {base, token, link, k, since, sid}; empty switches the sync off. */
    @JavascriptInterface public void remWatch(String json) {
        prefs().edit().putString("rem_watch", json == null ? "" : json).apply();
        RemWatch.schedule(a, json != null && !json.isEmpty());
    }
    @JavascriptInterface public void seniorPlan(String json) { SeniorGuard.plan(a, json); }

    // ── radio ──
    @JavascriptInterface public void radioPlay(String url, String title) { a.radio.play(url, title); }
    @JavascriptInterface public void radioPause() { a.radio.pause(); }
    @JavascriptInterface public void radioResume() { a.radio.resume(); }
    @JavascriptInterface public void radioStop() { a.radio.stop(); }
    @JavascriptInterface public String radioState() { return a.radio.state(); }
}
