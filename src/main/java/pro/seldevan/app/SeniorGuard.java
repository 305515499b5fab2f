package pro.seldevan.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Сторож пожилого профиля: план напоминаний лежит в prefs, будильник
// будит приёмник к ближайшему пункту, тот проверяет, нужно ли ещё
// отправить сообщение, и отправляет его на сервер.
public class SeniorGuard extends BroadcastReceiver {
    /**
     * Alarms are told apart by this action and request code 7377 in pi().
     */
    static final String ACT = "pro.seldevan.app.SENIOR";
    // пункты старше этого окна уже не отправляются
    static final long KEEP = 6 * 60 * 60 * 1000L;
    // после сетевого сбоя повторяем через 10 минут
    static final long RETRY = 10 * 60 * 1000L;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
    }

    // сохраняем свежий план и переставляем будильник
    static synchronized void plan(Context c, String json) {
        // commit() is synchronous, so arm() reads the plan just written; a null plan becomes empty
        // and arms nothing.
        prefs(c).edit().putString("senior_plan", json == null ? "" : json).commit();
        arm(c);
    }

    private static PendingIntent pi(Context c) {
        Intent i = new Intent(c, SeniorGuard.class).setAction(ACT);
        return PendingIntent.getBroadcast(c, 7377, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // будильник на ближайший пункт плана (не раньше чем через 5 секунд)
    static synchronized void arm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The previous alarm is cancelled first, so at most one pending wake exists.
        am.cancel(pi(c));
        long now = System.currentTimeMillis();
        long due = Long.MAX_VALUE;
        try {
            JSONArray items = new JSONObject(prefs(c).getString("senior_plan", "{}"))
                .optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject it = items.getJSONObject(j);
                // A retry time in "next" overrides the original "at".
                long at = it.optLong("next", it.optLong("at"));
                // слишком старые пункты не учитываем
                if (at < now - KEEP) continue;
                // Overdue items are pushed to now+5s so the alarm never lands in the past; e.g.
                // at=now-60000 gives due=now+5000.
                due = Math.min(due, Math.max(at, now + 5000));
            }
        } catch (Exception ignored) { return; }
        if (due == Long.MAX_VALUE) return; // сторожить нечего
        if (Compat.canExact(am))
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi(c));
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pi(c));
    }

    @Override
    public void onReceive(Context c, Intent i) {
        // проверка в фоновом потоке, затем будильник на следующий пункт
        final PendingResult res = goAsync();
        final Context a = c.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            // arm runs in finally, so the next alarm is set even when check throws.
            try { check(a); } catch (Throwable ignored) {} finally { arm(a); res.finish(); }
        } }).start();
    }

    // один тик: наступившие пункты отправляем, неудачные откладываем на повтор
    static synchronized void check(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        String planS = p.getString("senior_plan", "");
        if (planS.isEmpty()) return;
        JSONObject plan = new JSONObject(planS);
        JSONArray items = plan.optJSONArray("items");
        JSONArray left = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            long at = it.optLong("at");
            long next = it.optLong("next", at);
            // время ещё не пришло — оставляем в плане
            if (next > now) { left.put(it); continue; }
            // Stale items are dropped from the plan without sending.
            if (at < now - KEEP) continue;
            if (!needed(p, it)) continue; // уже не нужно
            // Sent or unneeded items are not copied into left, so each leaves the plan after one
            // due tick.
            if (send(plan, it)) markSent(p, it);
            else { // сеть подвела: повторим позже
                it.put("next", now + RETRY);
                left.put(it);
            }
        }
        plan.put("items", left);
        p.edit().putString("senior_plan", plan.toString()).commit();
    }

    private static JSONObject day(SharedPreferences p, String key) {
        try {
            JSONObject d = new JSONObject(p.getString("senior_day", "{}"));
            // Day state belongs to one day key; a different key reads as no state.
            if (!key.equals(d.optString("d"))) return null;
            return d;
        } catch (Exception e) { return null; }
    }

    private static boolean has(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (v.equals(a.optString(i))) return true;
        return false;
    }

    // нужно ли ещё отправлять пункт: не отправлен сегодня и не отмечен как сделанный
    static boolean needed(SharedPreferences p, JSONObject it) {
        String key = it.optString("key"), kind = it.optString("kind");
        JSONObject d = day(p, it.optString("day"));
        // Already-sent keys are skipped, preventing duplicates across retries.
        if (d != null && has(d.optJSONArray("sent"), key)) return false;
        JSONArray inbox;
        try { inbox = new JSONArray(p.getString("done_inbox", "[]")); }
        catch (Exception e) { inbox = new JSONArray(); }
        if ("late".equals(kind)) {
            // отметка по этому напоминанию не раньше чем за час до приёма
            String rid = it.optString("rid");
            long med = it.optLong("med");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject o = inbox.optJSONObject(i);
                if (o != null && rid.equals(o.optString("id"))
                    && o.optLong("at") >= med - 60L * 60 * 1000) return false;
            }
            return true;
        }
        if ("noon".equals(kind)) {
            if (d != null) { // был разговор за день — не шлём
                JSONArray talk = d.optJSONArray("talk");
                if (talk != null && talk.length() > 0) return false;
            }
            // отметки «Выпить…» за последние 12 часов
            long since = it.optLong("at") - 12L * 60 * 60 * 1000;
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject o = inbox.optJSONObject(i);
                if (o != null && o.optLong("at") >= since
                    && o.optString("title").startsWith("Выпить")) return false;
            }
            return true;
        }
        // Unknown kinds are never sent.
        return false;
    }

    // успех, если хотя бы один пакет получил ответ 2xx/3xx или 4xx;
    // без адреса, токена или пакетов отправлять нечего — тоже успех
    static boolean send(JSONObject plan, JSONObject it) {
        String base = plan.optString("base"), token = plan.optString("token"),
            link = plan.optString("link");
        JSONArray payloads = it.optJSONArray("payloads");
        // Missing config counts as success, so the item is dropped instead of retried forever.
        if (base.isEmpty() || token.isEmpty() || payloads == null) return true;
        int ok = 0;
        for (int i = 0; i < payloads.length(); i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(
                    base + "?p=/close/send").openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json");
                if (!link.isEmpty() && !link.equals(token))
                    c.setRequestProperty("X-Sync-Link", link);
                byte[] body = payloads.getJSONObject(i).toString()
                    .getBytes(StandardCharsets.UTF_8);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
                int code = c.getResponseCode();
                if (code < 300) ok++; // доставлено
                else if (code >= 400 && code < 500) ok++; // ошибку клиента тоже не повторяем
                c.disconnect();
            } catch (Exception ignored) {}
        }
        // One delivered payload is enough; failed ones among several are not resent.
        return ok > 0;
    }

    static void markSent(SharedPreferences p, JSONObject it) {
        try {
            String key = it.optString("day");
            JSONObject d = day(p, key);
            // A new day replaces the previous day's record, resetting talk, sent and alerts.
            if (d == null) d = new JSONObject().put("d", key).put("talk", new JSONArray())
                .put("sent", new JSONArray()).put("alerts", new JSONArray());
            JSONArray sent = d.optJSONArray("sent");
            if (sent == null) { sent = new JSONArray(); d.put("sent", sent); }
            sent.put(it.optString("key"));
            p.edit().putString("senior_day", d.toString()).commit();
        } catch (Exception ignored) {}
    }
}
