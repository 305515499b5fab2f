/*
 * Polls a bridge endpoint for inbox items newer than a saved cursor and turns them into grouped
 * notifications on the CH_INFO channel. schedule() registers or cancels a persisted periodic job.
 * When the job fires, onStartJob runs check() on a background thread. check() reads its settings
 * from the "seldevan" preferences: a JSON object under close_watch holding base, token, an optional
 * link and a cursor. It counts incoming work, msg and grp items per sender and saves the highest
 * item id to close_notified. It then posts one notification per sender, with an id derived from
 * that sender's key.
 */
package pro.seldevan.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Периодический опрос моста ?p=/close/inbox: спрашивает о новых входящих
 * после курсора и шлёт обычное уведомление на канале dw_note о новых
 * сообщениях и событиях по поручениям. Запускается примерно раз в 15 мин
 * при подключённой сети. Курсор — максимум из close_watch и close_notified,
 * чтобы одно и то же не уведомлялось дважды.
 */
public class CloseWatch extends JobService {
    /**
     * Job id used by schedule() both for the pending-job lookup and for cancel; scheduling another
     * job with the same id would replace this one.
     */
    static final int JOB = 4711;

    /** Поставить/снять периодическую проверку. */
    static void schedule(Context ctx, boolean on) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (on) {
            boolean have = false;
            // Skipping when the job is already pending keeps the existing schedule; calling
            // schedule() again would replace the job and restart its period.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB) { have = true; break; }
            if (have) return;
            // Fifteen minutes is the shortest period JobScheduler honours; persisting across
            // reboots needs the boot-completed permission, and a missing permission makes
            // schedule() throw, which is swallowed below.
            JobInfo.Builder b = new JobInfo.Builder(JOB, new ComponentName(ctx, CloseWatch.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true);
            try { js.schedule(b.build()); } catch (Throwable ignore) {}
        } else {
            js.cancel(JOB);
        }
    }

    @Override public boolean onStartJob(final JobParameters p) {
        // check() does blocking network I/O, so it runs off the main thread; returning true tells
        // the system the job is still running until jobFinished is called.
        new Thread(new Runnable() {
            @Override public void run() {
                try { check(CloseWatch.this); } catch (Throwable ignore) {}
                // Reached even when check() throws; false asks for no retry, and the next periodic
                // run tries again.
                jobFinished(p, false);
            }
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) { return false; }

    static void check(Context ctx) throws Exception {
        SharedPreferences sp = ctx.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
        // A missing close_watch entry parses as an empty object, so base and token are empty and
        // check() returns before any request.
        JSONObject w = new JSONObject(sp.getString("close_watch", "{}"));
        String base = w.optString("base"), tok = w.optString("token");
        if (base.isEmpty() || tok.isEmpty()) return;
        long cursor = w.optLong("cursor");
        // Example: cursor 120 and close_notified 135 give after=135, so items already notified by
        // an earlier poll are not fetched again.
        long notified = Math.max(cursor, sp.getLong("close_notified", 0));
        HttpURLConnection c = (HttpURLConnection)
                new URL(base + "?p=/close/inbox&after=" + notified).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + tok);
        if (!w.optString("link").isEmpty()) c.setRequestProperty("X-Sync-Link", w.optString("link"));
        // On a non-200 reply close_notified is left unchanged, so the same range is requested on
        // the next run.
        if (c.getResponseCode() != 200) { c.disconnect(); return; }
        JSONObject o = new JSONObject(Net.readAll(c.getInputStream()));
        JSONArray items = o.optJSONArray("items");
        // События по поручениям (work) и сообщения (msg/grp) считаем по отправителю,
        // курсор сдвигаем на максимальный id. Свои (out) не уведомляем.
        Map<String, Integer> byPeer = new LinkedHashMap<>();
        Map<String, Integer> byWork = new LinkedHashMap<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject m = items.getJSONObject(i);
            // The cursor advances over every item, including outgoing ones and unknown kinds, so
            // none of them is fetched twice.
            notified = Math.max(notified, m.optLong("id"));
            if (m.optBoolean("out")) continue;
            String kind = m.optString("kind");
            if ("work".equals(kind)) {
                String key = m.optString("name", "Руководитель");
                int n = byWork.containsKey(key) ? byWork.get(key) : 0;
                byWork.put(key, n + 1);
                continue;
            }
            if (!"msg".equals(kind) && !"grp".equals(kind)) continue;
            // Example: name "A", kind grp, gname "B" gives the key "A в «B»"; an empty gname gives
            // "A в группе"; for msg the key is just the name.
            String key = m.optString("name", "Близкий")
                    + ("grp".equals(kind)
                        ? (m.optString("gname").isEmpty() ? " в группе" : " в «" + m.optString("gname") + "»")
                        : "");
            int n = byPeer.containsKey(key) ? byPeer.get(key) : 0;
            byPeer.put(key, n + 1);
        }
        // Saved before any notification is posted, so a failure while posting does not make the
        // same items notify again; it is written even when no items came back.
        sp.edit().putLong("close_notified", notified).apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!byWork.isEmpty()) {
            // The work and close PendingIntents use different request codes and actions, so
            // FLAG_UPDATE_CURRENT on one never rewrites the other.
            PendingIntent wop = PendingIntent.getActivity(ctx, 7, new Intent(ctx, MainActivity.class)
                    .setAction("pro.seldevan.WORK"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            for (Map.Entry<String, Integer> e : byWork.entrySet()) {
                Notification.Builder b = Compat.builder(ctx, Compat.CH_INFO)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("💼 Работа · " + e.getKey())
                        .setContentText("новое по поручениям — откройте «Работу»")
                        .setAutoCancel(true).setContentIntent(wop);
                // The id is the hash of the prefixed key, so a later poll with news from the same
                // sender replaces that sender's notification instead of adding another.
                nm.notify(("work:" + e.getKey()).hashCode(), b.build());
            }
        }
        if (!byPeer.isEmpty()) {
            PendingIntent op = PendingIntent.getActivity(ctx, 5, new Intent(ctx, MainActivity.class)
                    .setAction("pro.seldevan.CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            for (Map.Entry<String, Integer> e : byPeer.entrySet()) {
                // The count covers this poll only: if a sender's notification still says 2 and one
                // more message arrives, it is replaced by the single-message text.
                String txt = e.getValue() == 1 ? "новое сообщение" : "новых сообщений: " + e.getValue();
                Notification.Builder b = Compat.builder(ctx, Compat.CH_INFO)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle("💌 " + e.getKey()).setContentText(txt)
                        .setAutoCancel(true).setContentIntent(op);
                nm.notify(("close:" + e.getKey()).hashCode(), b.build());
            }
        }
    }
}
