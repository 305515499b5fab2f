package pro.seldevan.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Периодически (JobScheduler, раз в ~15 мин) забирает с сервера изменения напоминаний
 *  и заводит, обновляет или снимает по ним локальные алармы. */
public class RemWatch extends JobService {
    static final int JOB = 4714;

    /** Поставить периодический джоб (если ещё не стоит); enable=false снимает его. */
    static void schedule(Context c, boolean enable) {
        JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (!enable) { js.cancel(JOB); return; }
        // A persisted periodic job survives reboots, so this check keeps a second copy from being
        // added on every call.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB) return; // уже запланирован — второй не ставим
        JobInfo.Builder ji = new JobInfo.Builder(JOB, new ComponentName(c, RemWatch.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L) // минимум платформы
            .setPersisted(true);       // переживает перезагрузку (нужно RECEIVE_BOOT_COMPLETED)
        try { js.schedule(ji.build()); } catch (Throwable ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() { public void run() {
            try { check(RemWatch.this); } catch (Throwable ignored) {} // ошибки сети игнорируем — следующий запуск повторит
            jobFinished(params, false);
        }}).start();
        // true tells the scheduler the work continues on the thread, which ends it through
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }

    /** Правило повтора с сервера → строка для Alarms: daily, weekdays, weekly, d:<дни> или пусто. Дни — 0..6. */
    static String repeat(JSONObject r) {
        if (r == null) return "";
        String k = r.optString("kind");
        JSONArray days = r.optJSONArray("days"); // null у daily — каждый день
        boolean[] wk = new boolean[7];
        int n = 0;
        for (int i = 0; days != null && i < days.length(); i++) {
            int id = days.optInt(i, -1);
            // Out-of-range and duplicate days are ignored, so [1,1,9] counts as the single day 1.
            if (id >= 0 && id <= 6 && !wk[id]) { wk[id] = true; n++; }
        }
        if ("daily".equals(k) && (days == null || n == 7)) return "daily";
        if (!"daily".equals(k) && !"weekly".equals(k)) return "";
        StringBuilder idx = new StringBuilder();
        for (int i = 0; i < 7; i++) if (wk[i]) idx.append(i);
        if (n == 7) return "daily";
        // Days 0 to 4 give "weekdays"; for example [0,2] gives "d:02" and [3] gives "weekly".
        if ("01234".contentEquals(idx)) return "weekdays";
        if (n == 1) return "weekly";
        return n > 1 ? "d:" + idx : "";
    }

    /** Проверка с обычными таймаутами (15 с соединение / 20 с чтение). */
    static void check(Context c) throws Exception { check(c, 15000, 20000); }

    /** Быстро (не дольше 3 с) сверяется с сервером: true, если аларм id за это время сняли с другого устройства. */
    static boolean cancelledElsewhere(Context c, String id) {
        if (Alarms.get(c, id) == null) return false;
        Thread t = new Thread(new Runnable() { public void run() {
            try { check(c, 2000, 2500); } catch (Throwable ignored) {}
        }});
        t.start();
        // Waits at most 3 s; the check thread may keep running after that, and the answer reflects
        // only what it applied by then.
        try { t.join(3000); } catch (InterruptedException ignored) {}
        return Alarms.get(c, id) == null;
    }

    /** Забирает изменения напоминаний после since и приводит к ним локальные алармы. cc/rc — таймауты соединения и чтения. */
    static void check(Context c, int cc, int rc) throws Exception {
        SharedPreferences p = c.getSharedPreferences("seldevan", MODE_PRIVATE);
        JSONObject w = new JSONObject(p.getString("rem_watch", "{}"));
        String base = w.optString("base"), tok = w.optString("token");
        if (base.isEmpty() || tok.isEmpty()) return;
        // Ключ для зашифрованных записей (только 32 байта).
        byte[] key = null;
        try { if (!w.optString("k").isEmpty()) key = SyncSeal.b64d(w.optString("k")); } catch (Throwable ignored) {}
        // Any key that is not 32 bytes long is discarded, so encrypted items are then skipped.
        if (key != null && key.length != 32) key = null;
        long since = Math.max(w.optLong("since"), p.getLong("rem_since", 0L));
        HttpURLConnection co = (HttpURLConnection) new URL(base + "?p=/sync/peek&since=" + since).openConnection();
        co.setConnectTimeout(cc); co.setReadTimeout(rc);
        co.setRequestProperty("Authorization", "Bearer " + tok);
        if (!w.optString("link").isEmpty()) co.setRequestProperty("X-Sync-Link", w.optString("link"));
        if (co.getResponseCode() != 200) { co.disconnect(); return; }
        JSONObject resp = new JSONObject(Net.readAll(co.getInputStream()));
        // Ответ другой сессии синхронизации не применяем.
        if (!w.optString("sid").isEmpty() && !w.optString("sid").equals(resp.optString("sid"))) return;
        JSONArray items = resp.optJSONArray("items");
        long nowMs = System.currentTimeMillis();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            JSONObject d = it.optJSONObject("data");
            String id = it.optString("id");
            if (id.isEmpty()) continue;
            JSONObject have = Alarms.get(c, id);
            // Удалённое или приостановленное — снимаем локальный аларм.
            if (it.optBoolean("deleted") || (d != null && d.optBoolean("paused"))) {
                if (have != null) Alarms.remove(c, id);
                continue;
            }
            // Зашифрованная запись: без ключа или при ошибке расшифровки пропускаем.
            if (d != null && (d.has("e2e") || d.has("c"))) {
                if (key == null) continue;
                try {
                    d = new JSONObject(new String(SyncSeal.open(key, SyncSeal.b64d(d.optString("c"))), StandardCharsets.UTF_8));
                } catch (Throwable e) {
                    continue;
                }
            }
            if (d == null) continue;
            // Ack серии с другого устройства — гасим звучащие здесь сигналы.
            if ("ack".equals(d.optString("kind"))) {
                // With no ack_of field, the series comes from the item id with its "ack-" prefix
                // removed.
                if (!it.optBoolean("deleted")) RemAck.ackedElsewhere(c, d.optString("ack_of", id.replaceFirst("^ack-", "")), d.optLong("acked"));
                continue;
            }
            long at = d.optLong("at"); if (at <= 0) continue;
            String rep = repeat(d.optJSONObject("repeat"));
            // Давно прошедшее разовое напоминание без локального аларма не заводим.
            if (rep.isEmpty() && at < nowMs - 300_000L && have == null) continue;
            String kind = d.optString("kind");
            JSONObject alert = new JSONObject().put("id", id).put("title", d.optString("text", "Напоминание")).put("at", at);
            if (!"alarm".equals(kind) && !"timer".equals(kind)) kind = "reminder";
            alert.put("kind", kind).put("repeat", rep);
            // Заметка: явный null стирает, отсутствие поля оставляет прежнюю.
            String note = d.has("note") ? (d.isNull("note") ? "" : d.optString("note"))
                : (have != null ? have.optString("note") : "");
            if (!note.isEmpty()) alert.put("note", note);
            // Переустанавливаем только при изменении.
            if (have != null && have.optLong("at") == at && have.optString("title").equals(alert.optString("title")) && have.optString("repeat").equals(rep)
                && have.optString("kind").equals(kind) && have.optString("note").equals(note)) continue;
            Alarms.put(c, alert);
        }
        // The cursor moves forward only after every item is handled; an exception before this line
        // leaves it in place, so the same batch is fetched again next time.
        p.edit().putLong("rem_since", resp.optLong("rev", since)).apply();
    }
}
