/*
 * Chooses and plays the alarm and reminder sound, and keeps Android 8+ notification channels in
 * step with that choice. The selection is stored in preferences. current() reads it back and falls
 * back to the default when it names nothing playable. channel() builds a channel id from that
 * result, creates the channel on first use and deletes stale ones with the same prefix. set() and
 * setSoft() write preferences and then call channel(), so the channels follow at once, and play()
 * serves in-app playback with the same URIs and audio attributes.
 */
package pro.seldevan.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.List;

/**
 * Звуки будильника и напоминаний.
 *
 * Канал уведомления — отпечаток текущего выбора: сменил звук — новый канал
 * (на Android 8+ звук задаётся каналом).
 */
final class Sounds {
    /** Звук по умолчанию. */
    static final String DEFAULT = "signature";
    /** Служебный канал без звука и вибрации. */
    static final String QUIET = "alarm_watch";

    private Sounds() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
    }

    /** Файл пользовательского звука в filesDir. */
    static File customFile(Context c) {
        return new File(c.getFilesDir(), "alarm_custom");
    }

    /**
     * Returns a playable id. A stored "custom" without its file, or an id that res() maps to 0
     * other than "system" or "custom", becomes DEFAULT; for example, a stored "foo" yields
     * "signature".
     */
    static String current(Context c) {
        String id = prefs(c).getString("alarm_sound", null);
        if (id == null) id = DEFAULT;
        if ("custom".equals(id) && !customFile(c).isFile()) id = DEFAULT;
        else if (res(id) == 0 && !"system".equals(id) && !"custom".equals(id)) id = DEFAULT;
        return id;
    }

    /**
     * The preference is written before channel() so that current() inside it already sees the new
     * id.
     */
    static void set(Context c, String id) {
        prefs(c).edit().putString("alarm_sound", id).apply();
        channel(c); // новый отпечаток — пересоздать канал под выбор
        // канал тихих напоминаний тоже переводится на новый звук
        if (softOn(c)) channel(c, true);
    }

    /** Включены ли тихие напоминания (звук на громкости уведомлений). */
    static boolean softOn(Context c) {
        return prefs(c).getBoolean("rem_soft", false);
    }

    /**
     * Turning the option off only stores the flag; a quiet channel created earlier stays
     * registered.
     */
    static void setSoft(Context c, boolean on) {
        prefs(c).edit().putBoolean("rem_soft", on).apply();
        if (on) channel(c, true);
    }

    /**
     * Звучит ли напоминание данного вида тихо: будильник и таймер — никогда.
     */
    static boolean soft(Context c, String k) {
        // Example: with soft reminders on, kind "timer" gets false and any other kind gets true;
        // with them off, every kind gets false.
        return softOn(c) && !"alarm".equals(k) && !"timer".equals(k);
    }

    /**
     * Maps a built-in id to its raw resource. Null, "system", "custom" and unknown ids all give 0,
     * which is how current() tells built-ins from the rest.
     */
    static int res(String id) {
        switch (id == null ? "" : id) {
            case "signature": return R.raw.alarm_signature;
            case "noon":      return R.raw.alarm_noon;
            case "night":     return R.raw.alarm_night;
            case "wave":      return R.raw.alarm_wave;
            case "sparks":    return R.raw.alarm_sparks;
            default:          return 0;
        }
    }

    /**
     * Gives the name used in channel titles; every id not listed, including "custom", gets the
     * custom-sound label.
     */
    static String label(String id) {
        switch (id) {
            case "signature": return "Пульс";
            case "noon":      return "Полдень";
            case "night":     return "Ночной город";
            case "wave":      return "Волна";
            case "sparks":    return "Искры";
            case "system":    return "Системный";
            default:          return "Свой звук";
        }
    }

    /**
     * Returns the URI that a channel or player uses. For "system" it is the default alarm sound,
     * falling back to the default notification sound, and the result can still be null.
     */
    static Uri uri(Context c, String id) {
        if ("system".equals(id)) {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            return u;
        }
        if ("custom".equals(id)) {
            // время изменения файла в запросе: новый файл — новый адрес
            return Uri.parse("content://pro.seldevan.app.sound/custom" +
                    "?v=" + customFile(c).lastModified());
        }
        // Built-ins resolve by resource entry name. An id that res() maps to 0 has no entry name,
        // so getResourceEntryName throws and the caller's catch block takes over.
        return Uri.parse("android.resource://" + c.getPackageName()
                + "/raw/" + c.getResources().getResourceEntryName(res(id)));
    }

    static AudioAttributes attrs() { return attrs(false); }

    /** quiet — звук на громкости уведомлений, иначе — на громкости будильника. */
    static AudioAttributes attrs(boolean quiet) {
        // Usage decides which volume stream plays the sound: notification-event volume when quiet,
        // alarm volume otherwise.
        return new AudioAttributes.Builder()
            .setUsage(quiet ? AudioAttributes.USAGE_NOTIFICATION_EVENT
                            : AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * Канал уведомления под текущий звук. Устаревшие каналы с тем же
     * префиксом удаляются, чтобы не копились в настройках.
     */
    static String channel(Context c) { return channel(c, false); }

    /**
     * The id is prefix plus current id plus suffix, for example "alarm_noon_3", or "rem_custom_"
     * followed by the file's modification time. Changing the sound or the file therefore gives an
     * id that does not exist yet. A channel's sound cannot be changed after creation, so a fresh
     * id is how a new sound takes effect.
     */
    static String channel(Context c, boolean quiet) {
        String sid = current(c);
        String prefix = quiet ? "rem_" : "alarm_";
        String id = prefix + sid + ("custom".equals(sid)
                ? "_" + customFile(c).lastModified() : "_3");
        // NotificationChannel is reached through reflection. Any failure silently stops the
        // remaining steps, and the id is still returned; below API 26 nothing is created or
        // deleted.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            Class<?> ch = Class.forName("android.app.NotificationChannel");
            Object old = NotificationManager.class
                .getMethod("getNotificationChannel", String.class).invoke(nm, id);
            // An existing channel with this id is left as it is, so repeated calls only run the
            // cleanup below.
            if (old == null) {
                Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(id, (quiet ? "Напоминания (громкость уведомлений) · "
                                            : "Напоминания · ") + label(sid),
                        NotificationManager.IMPORTANCE_HIGH);
                ch.getMethod("setSound", Uri.class, AudioAttributes.class)
                    .invoke(nc, uri(c, sid), attrs(quiet));
                ch.getMethod("enableVibration", boolean.class).invoke(nc, true);
                NotificationManager.class.getMethod("createNotificationChannel", ch)
                    .invoke(nm, nc);
            }
            @SuppressWarnings("unchecked")
            List<Object> all = (List<Object>) NotificationManager.class
                .getMethod("getNotificationChannels").invoke(nm);
            // QUIET also starts with "alarm_", so it is excluded explicitly to keep the silent
            // channel when the alarm prefix is cleaned. The quiet-mode pass only removes "rem_"
            // channels.
            for (Object nc : all) {
                String nid = (String) ch.getMethod("getId").invoke(nc);
                // прежние каналы с тем же префиксом и старый общий «alarms»
                if ((nid.startsWith(prefix) && !nid.equals(id) && !nid.equals(QUIET))
                        || (!quiet && nid.equals("alarms")))
                    NotificationManager.class.getMethod("deleteNotificationChannel",
                        String.class).invoke(nm, nid);
            }
            } catch (Throwable ignored) {}
        }
        return id;
    }

    /** Канал без звука и вибрации. */
    static String quietChannel(Context c) {
        // Creates the silent channel once, with a null sound and no vibration. As in channel(),
        // failures are swallowed and the id is returned anyway.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            Object old = NotificationManager.class
                .getMethod("getNotificationChannel", String.class)
                .invoke(nm, QUIET);
            if (old == null) {
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(QUIET, "Напоминание на экране и на часах",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.getMethod("setSound", Uri.class, AudioAttributes.class)
                    .invoke(nc, null, null);
                ch.getMethod("enableVibration", boolean.class).invoke(nc, false);
                NotificationManager.class.getMethod("createNotificationChannel", ch)
                    .invoke(nm, nc);
            }
            } catch (Throwable ignored) {}
        }
        return QUIET;
    }

    /**
     * Проигрывает звук в приложении; при ошибке возвращает null.
     */
    static MediaPlayer play(Context c, String id, boolean loop, float vol) {
        return play(c, id, loop, vol, false);
    }

    /**
     * Attributes are set before the data source and prepare(), and prepare() blocks until the
     * source is ready. The caller owns the returned player and must release it; on any failure the
     * player is released here and null is returned.
     */
    static MediaPlayer play(Context c, String id, boolean loop, float vol, boolean quiet) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(attrs(quiet));
            // The custom sound is read straight from its file path rather than through the content
            // URI that channels use.
            if ("custom".equals(id)) mp.setDataSource(customFile(c).getAbsolutePath());
            else mp.setDataSource(c, uri(c, id));
            mp.setLooping(loop);
            mp.setVolume(vol, vol);
            mp.prepare();
            mp.start();
            return mp;
        } catch (Throwable t) {
            try { mp.release(); } catch (Throwable ignored) {}
            return null;
        }
    }
}
