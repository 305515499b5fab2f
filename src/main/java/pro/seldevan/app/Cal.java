/*
 * Reads and writes events through the Android calendar provider. events queries instances from
 * visible calendars in a time window and returns them as a JSON array, shifting all-day bounds
 * from UTC midnight to local midnight. add selects a writable calendar with pick, inserts an event
 * built from a JSON request, shifting all-day bounds the opposite way, and attaches a 15-minute
 * reminder to timed events. openInsert instead hands a prefilled event to the calendar app's
 * editor.
 */
package pro.seldevan.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Чтение и запись событий календаря Android через CalendarContract. */
public final class Cal {
    private Cal() {}

    /** Список событий из всех видимых календарей за [from, to] (не более 200);
     *  запрос Instances разворачивает повторяющиеся события. */
    static JSONArray events(ContentResolver cr, long from, long to) throws Exception {
        Uri.Builder u = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the window as two appended path segments, begin then end, in
        // epoch milliseconds.
        ContentUris.appendId(u, from);
        ContentUris.appendId(u, to);
        String[] p = {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME
        };
        JSONArray out = new JSONArray();
        // Sorted by BEGIN ascending, so when more than 200 instances match, the earliest 200 are
        // the ones returned.
        Cursor c = cr.query(u.build(), p, CalendarContract.Instances.VISIBLE + "=1",
            null, CalendarContract.Instances.BEGIN + " ASC");
        if (c == null) return out;
        try {
            while (c.moveToNext() && out.length() < 200) {
                // Column indexes follow the projection order: 0 id, 1 title, 2 begin, 3 end, 4
                // all-day, 5 location, 6 calendar name.
                boolean allDay = c.getInt(4) == 1;
                long b = c.getLong(2), e = c.getLong(3);
                if (allDay) {
                    // Событие на весь день хранится от UTC-полуночи —
                    // переводим в локальную полночь.
                    b = utcDayToLocal(b);
                    e = utcDayToLocal(e);
                }
                out.put(new JSONObject()
                    .put("id", c.getLong(0))
                    .put("title", orEmpty(c.getString(1)))
                    .put("begin", b)
                    .put("end", e)
                    .put("all_day", allDay)
                    .put("location", orEmpty(c.getString(5)))
                    .put("calendar", orEmpty(c.getString(6))));
            }
        } finally { c.close(); }
        return out;
    }
    /**
     * Maps null text columns to empty strings, so every text field in the JSON is a string.
     */
    private static String orEmpty(String s) { return s == null ? "" : s; }

    /** UTC-полночь события на весь день → локальная полночь того же дня. */
    private static long utcDayToLocal(long utcMs) {
        // Example in a zone at UTC+3: 00:00 UTC is moved back three hours to 21:00 UTC of the
        // previous day, which is 00:00 local time on the original date.
        return utcMs - TimeZone.getDefault().getOffset(utcMs);
    }

    /** Обратное преобразование: локальная полночь → UTC-полночь того же дня
     *  для dtstart/dtend события на весь день. */
    private static long localDayToUtc(long localMs) {
        // In the UTC+3 example, 21:00 UTC plus three hours gives back 00:00 UTC of the same date.
        return localMs + TimeZone.getDefault().getOffset(localMs);
    }

    /** Календарь для записи: видимый, с правом записи (access_level
     *  >= CONTRIBUTOR). Предпочтение: главный, Google-аккаунт, свой,
     *  владелец совпадает с аккаунтом. Имя дописывается в name,
     *  возвращает {id} (-1, если подходящего нет). */
    static long[] pick(ContentResolver cr, StringBuilder name) {
        String[] p = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.IS_PRIMARY
        };
        // best stays -1 and bestScore -1 when the query returns no rows.
        long best = -1; String bestName = ""; int bestScore = -1;
        Cursor c = null;
        try {
            c = cr.query(CalendarContract.Calendars.CONTENT_URI, p,
                CalendarContract.Calendars.VISIBLE + "=1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, null, null);
        } catch (Throwable t) {
            // Столбец IS_PRIMARY может отсутствовать — повторяем запрос без него.
            String[] noPrimary = new String[p.length - 1];
            // Keeps the first six columns and drops IS_PRIMARY, so indexes 0 to 5 keep their
            // meaning in the loop below.
            System.arraycopy(p, 0, noPrimary, 0, noPrimary.length);
            c = cr.query(CalendarContract.Calendars.CONTENT_URI, noPrimary,
                CalendarContract.Calendars.VISIBLE + "=1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR, null, null);
        }
        if (c != null) try {
            while (c.moveToNext()) {
                // The column-count check stops index 6 from being read when the shorter projection
                // was used.
                boolean isPrimary = c.getColumnCount() > 6 && c.getInt(6) == 1;
                // Weights 8, 4, 2 and 1 are powers of two, so each criterion outweighs all lower
                // ones together: a primary calendar with only 8 beats a non-primary one scoring
                // 4+2+1=7.
                int s = 0;
                if (isPrimary) s += 8;                       // главный календарь
                if ("com.google".equals(c.getString(2))) s += 4;   // аккаунтный > «На устройстве»
                if (c.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_OWNER) s += 2; // свой > общий
                String acc = orEmpty(c.getString(4));
                if (!acc.isEmpty() && acc.equals(c.getString(5))) s += 1;  // владелец совпадает с аккаунтом
                // Strict comparison keeps the earlier row when two calendars tie.
                if (s > bestScore) { bestScore = s; best = c.getLong(0); bestName = orEmpty(c.getString(1)); }
            }
        } finally { c.close(); }
        // The fallback label is used when no calendar matched or the chosen one has an empty name.
        name.append(bestName.isEmpty() ? "Календарь" : bestName);
        return new long[]{best};
    }

    /** Записать встречу. JSON {title, begin, end, all_day, location, note}.
     *  Без WRITE_CALENDAR insert бросит SecurityException. */
    static JSONObject add(ContentResolver cr, JSONObject r) throws Exception {
        StringBuilder cn = new StringBuilder();
        // pick returns a one-element array; -1 means no visible calendar with at least contributor
        // access.
        long cal = pick(cr, cn)[0];
        if (cal < 0) return new JSONObject().put("error", "no_calendar");
        boolean allDay = r.optBoolean("all_day");
        // begin is required: getLong throws JSONException when it is missing or not numeric, and
        // add propagates it.
        long begin = r.getLong("begin");
        // A missing end defaults to one hour after begin.
        long end = r.optLong("end", begin + 3600_000L);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, cal);
        v.put(CalendarContract.Events.TITLE, r.optString("title", "Встреча"));
        if (!r.optString("location").isEmpty()) v.put(CalendarContract.Events.EVENT_LOCATION, r.optString("location"));
        if (!r.optString("note").isEmpty()) v.put(CalendarContract.Events.DESCRIPTION, r.optString("note"));
        if (allDay) {
            v.put(CalendarContract.Events.ALL_DAY, 1);
            // Событие на весь день хранится в UTC: переводим локальную полночь
            // в UTC-полночь того же дня.
            v.put(CalendarContract.Events.DTSTART, localDayToUtc(begin));
            // End is pushed to at least one day after begin, so an all-day request whose end
            // equals begin still covers that day; begin at local midnight then gives DTEND at the
            // next local midnight.
            long locEnd = Math.max(end, begin + 86400000L);
            v.put(CalendarContract.Events.DTEND,   localDayToUtc(locEnd));
            v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        } else {
            v.put(CalendarContract.Events.DTSTART, begin);
            // Timed events last at least one minute; an end before begin becomes begin plus 60,000
            // ms.
            v.put(CalendarContract.Events.DTEND,   Math.max(end, begin + 60_000L));
            v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }
        // Напоминание только у событий со временем.
        v.put(CalendarContract.Events.HAS_ALARM, allDay ? 0 : 1);
        Uri u = cr.insert(CalendarContract.Events.CONTENT_URI, v);
        if (u == null) return new JSONObject().put("error", "календарь не принял встречу");
        // The id parsed from the returned URI is both the result and the EVENT_ID of the reminder.
        long id = ContentUris.parseId(u);
        if (!allDay) {   // напоминание за 15 минут
            // The reminder insert is best effort: on failure the event stays saved and its id is
            // still returned.
            try {
                ContentValues pr = new ContentValues();
                pr.put(CalendarContract.Reminders.EVENT_ID, id);
                pr.put(CalendarContract.Reminders.MINUTES, 15);
                pr.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                cr.insert(CalendarContract.Reminders.CONTENT_URI, pr);
            } catch (Throwable ig) {}
        }
        return new JSONObject().put("id", id).put("calendar", cn.toString());
    }

    /** Открыть редактор календаря (Intent.ACTION_INSERT) с предзаполнением.
     *  Выбор календаря и сохранение — в приложении календаря. */
    static boolean openInsert(Activity a, JSONObject r) {
        try {
            // Missing fields fall back through the opt getters: empty title, begin 0, end one hour
            // after begin, not all-day.
            Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, r.optString("title"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, r.optLong("begin"))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                    r.optLong("end", r.optLong("begin") + 3600_000L))
                .putExtra(CalendarContract.Events.ALL_DAY, r.optBoolean("all_day"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!r.optString("location").isEmpty())
                i.putExtra(CalendarContract.Events.EVENT_LOCATION, r.optString("location"));
            // Any failure, including no app that handles the insert intent, returns false instead
            // of throwing.
            a.startActivity(i);
            return true;
        } catch (ActivityNotFoundException nf) { return false; }
        catch (Throwable e) { return false; }
    }
}
