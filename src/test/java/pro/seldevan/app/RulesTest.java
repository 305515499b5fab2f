package pro.seldevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private static final TimeZone MSK = TimeZone.getTimeZone("Europe/Moscow"), UTC = TimeZone.getTimeZone("UTC");

    private static long at(TimeZone tz, int y, int mo, int d, int h, int mi) {
        Calendar k = Calendar.getInstance(tz);
        k.clear();
        k.set(y, mo - 1, d, h, mi);
        return k.getTimeInMillis();
    }

    @Test public void alarmTimeMissedLateNoteAndZones() {
        long due = at(UTC, 2026, 5, 4, 10, 0);
        assertEquals(AlarmTime.NOT_MISSED, AlarmTime.missed(due, due + AlarmTime.DUE_SOON_MS));
        assertEquals(AlarmTime.MISSED_LOUD, AlarmTime.missed(due, due + AlarmTime.DUE_SOON_MS + 1));
        assertEquals(AlarmTime.MISSED_QUIET, AlarmTime.missed(due, due + AlarmTime.LOUD_LATE_MS + 1));
        assertEquals(AlarmTime.MISSED_DROP, AlarmTime.missed(due, due + AlarmTime.KEEP_MS + 1));
        assertEquals("", AlarmTime.lateNote(0, due, UTC));
        assertEquals(" (должно было в 10:00)", AlarmTime.lateNote(due, due + 3600000, UTC));
        assertEquals(" (должно было вчера в 10:00)", AlarmTime.lateNote(due, due + 86400000, UTC));
        assertEquals(" (должно было 31.12 в 23:00)", AlarmTime.lateNote(at(UTC, 2026, 12, 31, 23, 0), at(UTC, 2027, 1, 1, 1, 0), UTC));
        String wall = AlarmTime.wall(due, UTC);
        assertEquals(at(MSK, 2026, 5, 4, 10, 0), AlarmTime.moved(due, "alarm", "", "UTC", wall, MSK));
        assertEquals(due, AlarmTime.moved(due, "timer", "", "UTC", wall, MSK));
        assertEquals(due, AlarmTime.moved(due, "alarm", "", "UTC", "2026-05-04 25:00:00", MSK));
    }

    @Test public void alarmsNextRepeats() throws Exception {
        long fri = at(TimeZone.getDefault(), 2026, 1, 30, 8, 0);
        JSONObject it = new JSONObject().put("at", fri);
        assertEquals(at(TimeZone.getDefault(), 2026, 2, 2, 8, 0), Alarms.next(it.put("repeat", "weekdays")));
        assertEquals(at(TimeZone.getDefault(), 2026, 2, 6, 8, 0), Alarms.next(it.put("repeat", "weekly")));
        assertEquals(at(TimeZone.getDefault(), 2026, 2, 28, 8, 0), Alarms.next(it.put("at", at(TimeZone.getDefault(), 2026, 1, 31, 8, 0)).put("repeat", "m:31")));
        assertEquals(fri + 60000, Alarms.next(it.put("at", fri).put("repeat", "i:0")));
        assertEquals(fri + 86400000, Alarms.next(it.put("repeat", "d:9x")));
    }

    @Test public void rescheduleAllKeepsRepeatsAndDropsMissedSingles() throws Exception {
        long now = System.currentTimeMillis();
        Alarms.put(c, new JSONObject().put("id", "d").put("title", "Daily").put("at", now + 60000).put("kind", "alarm").put("repeat", "d:0123456"));
        Alarms.put(c, new JSONObject().put("id", "o").put("title", "Once").put("at", now + 60000).put("kind", "reminder"));
        JSONArray list = Alarms.list(c);
        for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("at", now - 3 * 3600000L);
        saveList(list);
        Alarms.rescheduleAll(c);
        String after = Alarms.list(c).toString();
        assertTrue(after, after.contains("Daily"));
        assertFalse(after, after.contains("Once"));
        assertTrue(Alarms.list(c).getJSONObject(0).getLong("at") > now);
        assertTrue(Alarms.history(c).contains("Once"));
        // Set in another zone: an addressed item moves to its wall time here, a repeating one keeps its moment.
        long soon = now / 1000 * 1000 + 7200000, wallSoon = soon + 3600000;
        String wall = AlarmTime.wall(wallSoon, TimeZone.getDefault());
        saveList(new JSONArray()
            .put(new JSONObject().put("id", "m").put("title", "Mum").put("at", soon).put("kind", "reminder").put("who", "mum").put("tz", "Asia/Tokyo").put("wall", wall))
            .put(new JSONObject().put("id", "r").put("title", "Rep").put("at", soon).put("kind", "reminder").put("repeat", "daily").put("tz", "Asia/Tokyo").put("wall", wall)));
        Alarms.rescheduleAll(c);
        assertEquals(wallSoon, Alarms.get(c, "m").getLong("at"));
        assertEquals(soon, Alarms.get(c, "r").getLong("at"));
    }

    /** Writes the list where Alarms keeps it, as a restart would find it. */
    private void saveList(JSONArray list) throws Exception {
        java.lang.reflect.Method m = Alarms.class.getDeclaredMethod("save", Context.class, JSONArray.class);
        m.setAccessible(true);
        m.invoke(null, c, list);
    }

    /** A seal as the sync bridge makes it: iv, HMAC-counter stream, HMAC tag. */
    private static byte[] seal(byte[] key, byte[] pt) throws Exception {
        byte[] ek = SyncSeal.hmac(key, "seldevan-enc".getBytes(StandardCharsets.UTF_8));
        byte[] mk = SyncSeal.hmac(key, "seldevan-mac".getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[pt.length + 48];
        for (int i = 0; i < 16; i++) out[i] = (byte) (i * 7);
        for (int off = 0, n = 0; off < pt.length; off += 32, n++) {
            byte[] block = new byte[20];
            System.arraycopy(out, 0, block, 0, 16);
            block[19] = (byte) n;
            byte[] ks = SyncSeal.hmac(ek, block);
            for (int j = 0; j < 32 && off + j < pt.length; j++) out[16 + off + j] = (byte) (pt[off + j] ^ ks[j]);
        }
        byte[] body = java.util.Arrays.copyOf(out, 16 + pt.length);
        System.arraycopy(SyncSeal.hmac(mk, body), 0, out, 16 + pt.length, 32);
        return out;
    }

    @Test public void syncSealOpensGoodSealsOnly() throws Exception {
        byte[] key = new byte[32];
        key[0] = 5;
        byte[] pt = "{\"text\":\"a reminder longer than one block of keystream\"}".getBytes(StandardCharsets.UTF_8);
        byte[] s = seal(key, pt);
        assertArrayEquals(pt, SyncSeal.open(key, s));
        s[20] ^= 1;
        try { SyncSeal.open(key, s); fail(); } catch (SecurityException expected) {}
        try { SyncSeal.open(key, new byte[47]); fail(); } catch (IllegalArgumentException expected) {}
        assertArrayEquals(new byte[]{(byte) 0xfb, (byte) 0xff}, SyncSeal.b64d("-_8="));
    }

    @Test public void remWatchRepeatRules() throws Exception {
        assertEquals("daily", RemWatch.repeat(new JSONObject().put("kind", "daily")));
        assertEquals("weekdays", RemWatch.repeat(new JSONObject("{\"kind\":\"weekly\",\"days\":[0,1,2,3,4]}")));
        assertEquals("d:02", RemWatch.repeat(new JSONObject("{\"kind\":\"weekly\",\"days\":[0,2]}")));
        assertEquals("weekly", RemWatch.repeat(new JSONObject("{\"kind\":\"weekly\",\"days\":[1,1,9]}")));
        assertEquals("", RemWatch.repeat(new JSONObject("{\"kind\":\"monthly\",\"days\":[1]}")));
        assertEquals("", RemWatch.repeat(null));
    }

    @Test public void remWatchSeesACancelFromAnotherDevice() throws Exception {
        Stub.up();
        String tok = "c" + System.nanoTime();
        long at = System.currentTimeMillis() + 3600000;
        Alarms.put(c, new JSONObject().put("id", "x1").put("title", "Gone").put("at", at).put("kind", "reminder"));
        Alarms.put(c, new JSONObject().put("id", "x2").put("title", "Walk").put("at", at).put("kind", "reminder"));
        java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(Stub.BRIDGE + "?p=/sync").openConnection();
        h.setDoOutput(true);
        h.setRequestProperty("Authorization", "Bearer " + tok);
        h.getOutputStream().write(("{\"changes\":[{\"id\":\"x1\",\"kind\":\"reminder\",\"deleted\":true},"
            + "{\"id\":\"x2\",\"kind\":\"reminder\",\"data\":{\"text\":\"Walk\",\"at\":" + at + ",\"note\":\"water\"}}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, h.getResponseCode());
        assertFalse(RemWatch.cancelledElsewhere(c, "x1"));
        c.getSharedPreferences("seldevan", Context.MODE_PRIVATE).edit()
            .putString("rem_watch", new JSONObject().put("base", Stub.BRIDGE).put("token", tok).toString()).commit();
        assertTrue(RemWatch.cancelledElsewhere(c, "x1"));
        assertEquals("water", Alarms.get(c, "x2").optString("note"));
        assertFalse(RemWatch.cancelledElsewhere(c, "never-was"));
    }

    @Test public void seniorGuardNeededRules() throws Exception {
        SharedPreferences p = c.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
        long med = 1_000_000_000_000L;
        JSONObject late = new JSONObject().put("key", "l").put("kind", "late").put("rid", "m1").put("med", med).put("day", "d");
        assertTrue(SeniorGuard.needed(p, late));
        p.edit().putString("done_inbox", "[{\"id\":\"m1\",\"at\":" + (med - 3600000) + "}]").commit();
        assertFalse(SeniorGuard.needed(p, late));
        JSONObject noon = new JSONObject().put("key", "n").put("kind", "noon").put("at", med).put("day", "d");
        assertTrue(SeniorGuard.needed(p, noon));
        p.edit().putString("senior_day", "{\"d\":\"d\",\"talk\":[1],\"sent\":[\"l\"]}").commit();
        assertFalse(SeniorGuard.needed(p, noon));
        assertFalse(SeniorGuard.needed(p, late.put("rid", "other")));
        assertFalse(SeniorGuard.needed(p, new JSONObject().put("key", "z").put("kind", "odd")));
    }

    @Test public void soundsResourcesAndLabels() {
        assertEquals(R.raw.alarm_noon, Sounds.res("noon"));
        assertEquals(0, Sounds.res("custom"));
        assertEquals(0, Sounds.res(null));
        assertEquals("Волна", Sounds.label("wave"));
        assertEquals("Свой звук", Sounds.label("anything"));
    }

    @Test public void captureWidgetLine() throws Exception {
        assertEquals("идея или напоминание", CaptureWidget.nextLine(c));
        Calendar k = Calendar.getInstance();
        k.add(Calendar.DATE, 1);
        k.set(Calendar.HOUR_OF_DAY, 9); k.set(Calendar.MINUTE, 5);
        Alarms.put(c, new JSONObject().put("id", "t").put("title", "Tea").put("at", k.getTimeInMillis() - 3600000).put("kind", "timer"));
        Alarms.put(c, new JSONObject().put("id", "w").put("title", "Call").put("at", k.getTimeInMillis()).put("kind", "reminder"));
        assertEquals("⏰ завтра 9:05 · Call", CaptureWidget.nextLine(c));
        Alarms.remove(c, "w");
        Alarms.put(c, new JSONObject().put("id", "f").put("title", "Far").put("at", k.getTimeInMillis() + 8 * 86400000L).put("kind", "reminder"));
        assertEquals("идея или напоминание", CaptureWidget.nextLine(c));
    }

    @Test public void voiceCacheServesARepeatFromTheCache() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/v", x -> {
            hits.incrementAndGet();
            x.getRequestBody().readAllBytes();
            byte[] b = "RIFFaudio".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        try {
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/v";
            File a = VoiceCache.get(c.getCacheDir(), "1", url, "k", "hello");
            File b = VoiceCache.get(c.getCacheDir(), "2", url, "k", "hello");
            assertEquals(a, b);
            assertTrue(VoiceCache.cached(a));
            assertEquals(1, hits.get());
            VoiceCache.get(c.getCacheDir(), "3", url, "k", "other");
            assertEquals(2, hits.get());
        } finally { s.stop(0); }
    }
}
