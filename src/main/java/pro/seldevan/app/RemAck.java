package pro.seldevan.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Подтверждение напоминаний между устройствами: send() отправляет ack-запись серии на сервер; shown*() ведут список звучащих на этом устройстве сигналов; ackedElsewhere() гасит их, когда ack пришёл с другого устройства; watch() опрашивает сервер, пока такие сигналы есть. */
final class RemAck {
    static final long STEP_MS = 20_000;
    static final long WATCH_MS = 600_000;

    private RemAck() {}

    /** Базовый id серии: суффикс -sN отбрасывается. */
    static String base(String id) { return id == null ? "" : id.replaceAll("-s\\d+$", ""); }

    /** Отправить на сервер ack-запись серии (в фоновом потоке). */
    static void send(final Context c, String remId) {
        final String b = base(remId);
        // Ack records themselves are never acked, which prevents ack-of-ack loops.
        if (b.isEmpty() || b.startsWith("ack-")) return;
        // Этот сигнал больше не ждёт подтверждения на этом устройстве.
        shownForget(c, remId);
        new Thread(new Runnable() { public void run() {
            try {
                SharedPreferences p = c.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
                JSONObject w = new JSONObject(p.getString("rem_watch", "{}"));
                String base = w.optString("base"), tok = w.optString("token");
                if (base.isEmpty() || tok.isEmpty()) return;
                long now = System.currentTimeMillis();
                JSONObject data = new JSONObject().put("text", "").put("at", 0).put("kind", "ack")
                    .put("ack_of", b).put("acked", now).put("repeat", JSONObject.NULL).put("paused", false);
                JSONObject ch = new JSONObject().put("kind", "reminder").put("id", "ack-" + b)
                    .put("data", data).put("updated", now);
                // Sends the larger of the two cursors, so the request never goes back behind what
                // this device has already seen.
                JSONObject body = new JSONObject()
                    .put("since", Math.max(w.optLong("since"), p.getLong("rem_since", 0)))
                    .put("device", "").put("kinds", new JSONArray().put("reminder"))
                    .put("changes", new JSONArray().put(ch));
                HttpURLConnection co = (HttpURLConnection) new URL(base + "?p=/sync").openConnection();
                co.setConnectTimeout(8000); co.setReadTimeout(12000); co.setDoOutput(true);
                co.setRequestMethod("POST");
                co.setRequestProperty("Authorization", "Bearer " + tok);
                co.setRequestProperty("Content-Type", "application/json");
                if (!w.optString("link").isEmpty()) co.setRequestProperty("X-Sync-Link", w.optString("link"));
                co.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                // The response is read only to finish the request; on failure the ack is not
                // retried here.
                co.getResponseCode(); co.disconnect();
            } catch (Throwable ignored) {}
        }}).start();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    /** { id: at } звучащих напоминаний, ждущих подтверждения на этом устройстве. */
    private static synchronized JSONObject shownAll(Context c) {
        try { return new JSONObject(prefs(c).getString("shown", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static synchronized void shown(Context c, String remId, long at) {
        try {
            JSONObject s = shownAll(c);
            // An id that is already present keeps its first time, so repeat calls do not push back
            // the watch window.
            if (!s.has(remId)) s.put(remId, at);
            // Entries older than 12 hours are pruned, so stale signals can neither grow the list
            // nor keep the watcher running.
            long cut = System.currentTimeMillis() - 12 * 3_600_000L;
            for (Iterator<String> it = s.keys(); it.hasNext(); ) if (s.optLong(it.next()) < cut) it.remove();
            prefs(c).edit().putString("shown", s.toString()).apply();
        } catch (Exception ignored) {}
        watch(c.getApplicationContext());
    }

    static synchronized void shownForget(Context c, String remId) {
        try { JSONObject s = shownAll(c); if (s.has(remId)) { s.remove(remId); prefs(c).edit().putString("shown", s.toString()).apply(); } } catch (Exception ignored) {}
    }

    /**
     * Другое устройство подтвердило серию: звучащие здесь сигналы этой серии (по базовому id),
     * показанные не позже чем через минуту после подтверждения, гасятся без ответного ack.
     * Возвращает, сколько погашено.
     */
    static int ackedElsewhere(Context c, String base, long acked) {
        JSONObject s = shownAll(c); int n = 0;
        // более поздние срабатывания этой серии не трогаем
        for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String id = it.next();
            // Adds a one-minute margin, for example acked=10:00:00 still covers a signal shown at
            // 10:00:45 on this device.
            if (!base(id).equals(base) || s.optLong(id) > acked + 60_000L) continue;
            AlarmReceiver.stopped(c, id);
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
            AlarmActivity.closeIfOpen(id); shownForget(c, id); n++;
        }
        return n;
    }

    private static volatile boolean watching = false;

    /** Монитор: пока здесь есть неподтверждённые сигналы, раз в STEP_MS опрашивает сервер; завершается через WATCH_MS после последнего показа. */
    private static void watch(final Context c) {
        // The flag is volatile but not atomic, so two racing calls could each start a watcher.
        if (watching) return;
        watching = true;
        new Thread(new Runnable() { public void run() {
            try {
              while (true) {
                try { Thread.sleep(STEP_MS); } catch (InterruptedException e) { return; }
                // Decided under shown()'s lock, so a signal shown meanwhile finds the flag already
                // reset and starts a new watcher.
                synchronized (RemAck.class) {
                    JSONObject s = shownAll(c);
                    long last = 0;
                    for (Iterator<String> it = s.keys(); it.hasNext(); ) last = Math.max(last, s.optLong(it.next()));
                    // Stops when nothing is waiting or the newest entry is over 10 minutes old; the
                    // flag is reset so a later shown() can start it again.
                    if (s.length() == 0 || System.currentTimeMillis() - last > WATCH_MS) { watching = false; return; }
                }
                try { RemWatch.check(c, 5000, 8000); } catch (Throwable ignored) {}
              }
            } finally { watching = false; }
        }}, "rem-ack").start();
    }
}
