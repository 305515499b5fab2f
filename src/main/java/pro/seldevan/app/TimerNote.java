/*
 * Shows an ongoing notification for a running timer that counts down to its end time and offers a
 * cancel button. show() reads the id and end time from a JSON object, derives the notification id
 * with nid(), and posts on the channel from channel(). hide() cancels that same notification id,
 * so both calls must receive the same timer id.
 */
package pro.seldevan.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Постоянное уведомление идущего таймера с обратным отсчётом и кнопкой отмены.
 */
public class TimerNote {
    static final String CH = "timer_run";

    /**
     * The same timer id always yields the same int, which is what lets hide() find the
     * notification; distinct timer ids can still share a hash.
     */
    static int nid(String id) { return ("t:" + id).hashCode(); }

    static void show(Context c, JSONObject o) {
        try {
            // A missing "id" or "at" throws, and the catch below then shows nothing.
            String id = o.getString("id");
            long at = o.getLong("at");
            if (at <= System.currentTimeMillis()) return; // уже истёк
            Notification.Builder b = Compat.builder(c, channel(c));
            // An empty title also falls back to the default label in the title line.
            String label = o.optString("title", "Таймер");
            Intent open = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            b.setContentTitle("\u23F1 " + (label.isEmpty() ? "Таймер" : label))
             .setContentText("сработает в " + new SimpleDateFormat("HH:mm:ss",
                 Locale.getDefault()).format(new Date(at)))
             .setWhen(at).setShowWhen(true).setUsesChronometer(true)
             .setOngoing(true)
             .setOnlyAlertOnce(true)
             .setCategory(Notification.CATEGORY_ALARM)
             .setContentIntent(PendingIntent.getActivity(c, nid(id), open,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // The countdown switch is called through reflection and ignored where it is absent,
            // leaving the chronometer anchored at when=at.
            if (Build.VERSION.SDK_INT >= 24) try { // обратный отсчёт хронометра
                Notification.Builder.class.getMethod(
                    "setChronometerCountDown", boolean.class).invoke(b, true);
            } catch (Throwable ignored) {}
            // Request code nid+1 keeps this broadcast's PendingIntent apart from the content
            // intent, which uses nid. The extras carry the timer id and a cancel flag to the
            // receiver.
            b.addAction(new Notification.Action.Builder(R.drawable.ic_stat,
                "Отменить", PendingIntent.getBroadcast(c, nid(id) + 1,
                    new Intent(c, AlarmReceiver.class).setAction("pro.seldevan.ALARM_DONE")
                        .putExtra("id", id).putExtra("cancel", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(nid(id), b.build());
        } catch (Throwable ignored) {}
    }

    static void hide(Context c, String id) {
        try {
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(nid(id));
        } catch (Throwable ignored) {}
    }

    /**
     * Creates the silent, low-importance channel only if it is missing, so settings on an existing
     * channel are kept. Failures are swallowed and the fixed id is returned either way.
     */
    static String channel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
                Class<?> ch = Class.forName("android.app.NotificationChannel");
                Object old = NotificationManager.class
                    .getMethod("getNotificationChannel", String.class)
                    .invoke(nm, CH);
                if (old == null) {
                    Object nc = ch.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CH, "Идущий таймер", NotificationManager.IMPORTANCE_LOW);
                    ch.getMethod("setSound", Uri.class, AudioAttributes.class)
                        .invoke(nc, null, null);
                    ch.getMethod("enableVibration", boolean.class).invoke(nc, false);
                    ch.getMethod("setShowBadge", boolean.class).invoke(nc, false);
                    NotificationManager.class.getMethod("createNotificationChannel", ch)
                        .invoke(nm, nc);
                }
            } catch (Throwable ignored) {}
        }
        return CH;
    }
}
