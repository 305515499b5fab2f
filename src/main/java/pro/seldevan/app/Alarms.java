/*
 * Stores every timer, alarm and reminder as one JSON array in private preferences, each keyed by
 * id with a due time at in epoch milliseconds. put and remove rewrite the whole array, refresh the
 * widget and register or cancel an AlarmManager broadcast. fired handles a broadcast that has
 * arrived, and rescheduleAll re-registers everything for the current timezone. The synchronized
 * statics share one class lock, so these read-modify-write cycles do not interleave.
 */
package pro.seldevan.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Timers, alarms and reminders are kept on the device and registered with AlarmManager:
 * setAlarmClock() when exact alarms are allowed, setAndAllowWhileIdle() otherwise. The mode
 * actually used is remembered. Missed items are reported and entered in the history.
 */
public final class Alarms {
    /**
     * Preferences file with three keys: items, mode (the last scheduling mode) and log (the
     * history).
     */
    private static final String P = "alarms";
    private Alarms() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(P, Context.MODE_PRIVATE);
    }

    /**
     * Parsed afresh on each call, so returned objects are detached until they are passed back to
     * put; unparseable data yields an empty array.
     */
    public static synchronized JSONArray list(Context c) {
        try { return new JSONArray(prefs(c).getString("items", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    private static void save(Context c, JSONArray a) {
        prefs(c).edit().putString("items", a.toString()).apply();
        CaptureWidget.refresh(c); // виджет обновляется сразу после изменения списка
    }

    /**
     * Replaces by id: stored entries with the same id are left out and the new item is appended,
     * so saving twice never duplicates. A missing id or at throws before anything is saved.
     */
    public static synchronized void put(Context c, JSONObject it) throws Exception {
        JSONArray a = list(c), out = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!a.getJSONObject(i).getString("id").equals(it.getString("id"))) out.put(a.getJSONObject(i));
        // A repeating item saved more than a minute in the past is rolled forward to its next
        // occurrence right away, so the list never shows a date that has already gone.
        long now = System.currentTimeMillis();
        while (it.getLong("at") < now - 60_000 && !it.optString("repeat").isEmpty()) it.put("at", next(it));
        stamp(it);
        out.put(it);
        save(c, out);
        // Registering an equal PendingIntent replaces the earlier alarm, so an edited item moves
        // rather than doubles.
        schedule(c, it);
        if ("timer".equals(it.optString("kind"))) TimerNote.show(c, it);
    }

    /**
     * Rewrites the list and cancels even when the id is absent; the result only says whether it
     * was found.
     */
    public static synchronized boolean remove(Context c, String id) {
        JSONArray a = list(c), out = new JSONArray(); boolean had = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            if (o.optString("id").equals(id)) had = true; else out.put(o);
        }
        // The cancel below needs no title: PendingIntent matching ignores extras and compares
        // action, component and the id-based request code.
        save(c, out);
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c, id, ""));
        TimerNote.hide(c, id); // убираем таймер из шторки сразу
        return had;
    }

    public static synchronized JSONObject get(Context c, String id) {
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && o.optString("id").equals(id)) return o; }
        return null;
    }

    static PendingIntent pi(Context c, String id, String title) {
        return pi(c, id, title, 0);
    }

    /** Broadcast for the receiver; the moment the item was scheduled for rides along with the intent. */
    static PendingIntent pi(Context c, String id, String title, long due) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction("pro.seldevan.ALARM")
            .putExtra("id", id).putExtra("title", title).putExtra("due", due);
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing intent with the same id hash,
        // so a rescheduled item carries its new title and due.
        return PendingIntent.getBroadcast(c, id.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Register with the system on-device. The mode actually used is remembered. */
    static void schedule(Context c, JSONObject it) throws Exception {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = it.getLong("at");
        PendingIntent pi = pi(c, it.getString("id"), it.optString("title"), at);
        PendingIntent show = PendingIntent.getActivity(c, 7, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String mode;
        if (Compat.canExact(am)) {
            try {
                // A SecurityException from setAlarmClock falls back to the same inexact call as
                // the else branch.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
                mode = "clock";
            } catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); mode = "inexact"; }
        } else { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); mode = "inexact"; }
        // One global value, the mode of the last item scheduled, written only when it changes; log
        // copies it into each history entry.
        if (!mode.equals(prefs(c).getString("mode", "")))
            prefs(c).edit().putString("mode", mode).apply();
    }

    /** Pin an item to the timezone and wall-clock time where it was set, so it can be moved
     *  when the device is in another timezone (see AlarmTime). */
    static void stamp(JSONObject it) throws Exception {
        TimeZone tz = TimeZone.getDefault();
        it.put("tz", tz.getID()).put("wall", AlarmTime.wall(it.getLong("at"), tz));
    }

    /** Reschedules every item for the current timezone, and reports what was missed: each missed
     *  item goes into the history and, unless dropped, is shown as a missed notification. Missed
     *  one-shot items are removed; repeating ones are rolled forward. */
    public static synchronized void rescheduleAll(Context c) {
        // An item that throws anywhere in the loop is never added to out, so the save below leaves
        // it out of the stored list.
        JSONArray a = list(c), out = new JSONArray();
        long now = System.currentTimeMillis();
        TimeZone here = TimeZone.getDefault();
        List<JSONObject> missed = new ArrayList<>();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            if (it == null) continue;
            try {
                it.put("at", AlarmTime.moved(it.getLong("at"), it.optString("kind"),
                    it.optString("who"), it.optString("tz"), it.optString("wall"), here));
                long at = it.getLong("at");
                // A loud miss gets a loud report, and a dropped one only a history entry.
                int m = AlarmTime.missed(at, now);
                if (m != AlarmTime.NOT_MISSED) { // the due time goes along for the report
                    // Copied through toString before any roll-forward, so the report keeps the
                    // missed time.
                    missed.add(new JSONObject(it.toString()).put("_due", at).put("_loud", m == AlarmTime.MISSED_LOUD).put("_drop", m == AlarmTime.MISSED_DROP));
                    // Repeating items roll forward below with no one-minute grace, unlike put:
                    // anything even a second past moves to the first occurrence after now.
                    if (it.optString("repeat").isEmpty()) {
                        // A missed one-shot item is not rolled forward: it is dropped from the list.
                        am.cancel(pi(c, it.getString("id"), ""));
                        continue;
                    }
                    while (it.getLong("at") < now) it.put("at", next(it));
                }
                stamp(it); // re-pin to the wall clock of the current zone
                schedule(c, it);
                out.put(it);
            } catch (Exception e) { /* one broken one must not cancel the rest */ }
        }
        // Saved before any report, so notifications and history follow the updated list.
        save(c, out);
        for (JSONObject m : missed) {
            long due = m.optLong("_due");
            log(c, m, due, m.optBoolean("_drop") ? "dropped" : "missed"); // kept in the history either way
            if (m.optBoolean("_drop")) continue; // dropped: only logged
            if (!m.optString("note", "").isEmpty()) AlarmReceiver.noteSet(c, m.optString("id"), m.optString("note", ""));
            AlarmReceiver.missed(c, m.optString("id"), m.optString("title", "Напоминание"),
                m.optString("kind", "reminder"), m.optString("who", ""), due, m.optBoolean("_loud"));
        }
    }

    /** Following occurrence from the stored one: i:N — in N minutes  m:D — on day D of the month
     *  d:X — every day, or on the days X = 0123456 (0 = Monday)  weekly  weekdays */
    static long next(JSONObject it) throws Exception {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(it.getLong("at"));
        String r = it.optString("repeat");
        // i:0 gives one minute, i:90 ninety.
        if (r.matches("i:\\d+")) { c.add(Calendar.MINUTE, Math.max(1, Integer.parseInt(r.substring(2)))); return c.getTimeInMillis(); }
        if (r.matches("m:\\d+")) {
            int day = Integer.parseInt(r.substring(2));
            // Day 1 is set first so adding a month always lands in the next month; D is then
            // clamped to that month's length. m:31 from 31 January gives 28 or 29 February, and
            // from there 31 March, since each step clamps the stored D afresh.
            c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(1, day), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            return c.getTimeInMillis();
        }
        // A malformed day list means every day.
        String days = r.startsWith("d:") ? r.substring(2) : null;
        if (days != null && !days.matches("[0-6]+")) days = null;
        // At most eight steps. weekly jumps seven days and stops; weekdays or d:024 from a Friday
        // both land on Monday; any other text, or a malformed list, advances one day.
        for (int guard = 0; guard < 8; guard++) {
            c.add(Calendar.DATE, "weekly".equals(r) ? 7 : 1);
            // Calendar.DAY_OF_WEEK: 1=Sunday …  we store Monday=0
            int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            if ("weekdays".equals(r) && (dow >= 5)) continue;
            if (days != null && days.indexOf((char) ('0' + dow)) < 0) continue;
            break;
        }
        return c.getTimeInMillis();
    }

    /** Called from the receiver when an alarm has fired: take it off for single shots, roll forward
     *  repetitions, write it down in the history. Returns the item. */
    public static synchronized JSONObject fired(Context c, String id) {
        // A repeating item goes back through put, which re-stamps it, reschedules it and may roll
        // it further if it is still over a minute past. A one-shot item goes through remove, which
        // also hides its timer note.
        JSONObject it = get(c, id);
        if (it == null) return null;
        try {
            long at = it.getLong("at");
            if (!it.optString("repeat").isEmpty()) { it.put("at", next(it)); put(c, it); }
            else remove(c, id);
            log(c, it, at, "");
            it.put("_due", at); // the original time, before repetitions rolled it forward
        } catch (Exception e) { /* the item is returned as far as it got */ }
        return it;
    }

    /**
     * No lock of its own; fired and rescheduleAll call it while holding the class lock.
     */
    static void log(Context c, JSONObject it, long due, String how) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString("log", "[]"));
            long fired = System.currentTimeMillis();
            JSONObject l = new JSONObject().put("title", it.optString("title")).put("kind", it.optString("kind"))
                .put("time", fired);
            // When it was due and how late it actually fired: without both, an on-time and a late
            // firing look the same in the log.
            if (due > 0) l.put("due", due).put("late", Math.max(0, fired - due));
            l.put("mode", prefs(c).getString("mode", ""));
            if (!how.isEmpty()) l.put("how", how); // "dropped" = просрочен
            a.put(l);
            JSONArray out = new JSONArray();
            for (int i = Math.max(0, a.length() - 300); i < a.length(); i++) out.put(a.get(i)); // only the most recent 300
            prefs(c).edit().putString("log", out.toString()).apply();
        } catch (Exception e) { /* the log is a luxury */ }
    }

    public static String history(Context c) { return prefs(c).getString("log", "[]"); }
}
