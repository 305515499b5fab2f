/*
 * Wraps notification channels, notification builders, the exact-alarm and full-screen-intent
 * permission checks, the notifications-enabled check and window insets behind SDK version checks.
 * APIs newer than the build SDK are reached through reflection. On failure, the permission-style
 * checks return true and channel setup is abandoned silently. On 26+ the CH_INFO sound comes from
 * the channel built in channels(), which therefore has to run before notifications are posted;
 * below 26, builder() attaches the same sound to each notification instead.
 */
package pro.seldevan.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Совместимость с разными версиями Android. Новые API вызываются через
 * рефлексию за проверкой версии, чтобы не ломать сборку на старой SDK.
 */
public final class Compat {
    private Compat() {}

    public static final String CH_INFO  = "dw_note";       // сообщения, новости и близкие
    /**
     * Only referenced by channels(), which deletes this channel on each call.
     */
    public static final String CH_OLD_INFO = "info";          // старый канал — прибираем
    public static final String CH_ALARM = "alarms";        // будильники
    static final int BRAND = 0xFF111111;                      // цвет уведомлений

    /** Создать каналы уведомлений. Вызывать до notify(). */
    public static void channels(Context c) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            Class<?> ch = Class.forName("android.app.NotificationChannel");
            Constructor<?> mk = ch.getConstructor(String.class, CharSequence.class, int.class);
            Method mCreate = NotificationManager.class.getMethod("createNotificationChannel", ch);
            // Runs inside the same try, so an exception here also skips creating the info channel
            // and deleting the old one.
            Sounds.channel(c);
            Object info = mk.newInstance(CH_INFO, "Сообщения, новости и близкие", NotificationManager.IMPORTANCE_DEFAULT);
            // звук канала — собственный note() на USAGE_NOTIFICATION
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            // A channel's sound can only be set before the channel is first created; once it
            // exists, the system keeps its settings, so changing note() later does not change it
            // on installed devices.
            ch.getMethod("setSound", Uri.class, AudioAttributes.class).invoke(info, note(c), aa);
            mCreate.invoke(nm, info);
            // прибираем старый канал «info»
            NotificationManager.class.getMethod("deleteNotificationChannel", String.class).invoke(nm, CH_OLD_INFO);
        } catch (Throwable ignore) {}
    }

    /**
     * Билдер уведомления для любой версии.
     * Для Android ≥8 передаётся channelId; на старых конструктор (Context)
     * канала не знает — там звук навешиваем setSound.
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder builder(Context c, String channelId) {
        Notification.Builder b = null;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // The channel-aware constructor is looked up reflectively; if that fails, the
                // deprecated Context-only constructor below is used, and on 26+ that gives a
                // notification without a channel.
                b = (Notification.Builder) Notification.Builder.class
                        .getConstructor(Context.class, String.class).newInstance(c, channelId);
            } catch (Throwable ignore) {}
        }
        if (b == null) b = new Notification.Builder(c);
        b.setColor(BRAND);
        // Below 26 only CH_INFO gets the custom sound here; other channel ids get no explicit
        // sound from this method.
        if (Build.VERSION.SDK_INT < 26 && CH_INFO.equals(channelId))
            b.setSound(note(c)); // на каналах звук задан самим каналом в channels()
        return b;
    }

    /** Собственный звук уведомлений приложения. */
    public static Uri note(Context c) {
        // Points at the raw resource seldevan_note in this package; both the channel in channels()
        // and pre-26 builders use this URI.
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/seldevan_note");
    }

    /** Логотип приложения как Bitmap или null. */
    @SuppressWarnings("deprecation")
    public static Bitmap logo(Context c) {
        try { return BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher); }
        catch (Throwable t) { return null; }
    }

    /** Можно ли ставить точные будильники (на 31+ спрашиваем систему). */
    public static boolean canExact(AlarmManager am) {
        // Below API 31 exact alarms need no special grant.
        if (Build.VERSION.SDK_INT < 31) return true;
        try {
            // Any reflection failure reports true, so callers go on to try an exact alarm.
            return (Boolean) AlarmManager.class.getMethod("canScheduleExactAlarms").invoke(am);
        } catch (Throwable t) { return true; }
    }

    /**
     * Можно ли показывать полноэкранный интент. До 34 — всегда да,
     * на 34+ спрашиваем систему.
     */
    public static boolean canFullScreen(Context c) {
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return (Boolean) NotificationManager.class.getMethod("canUseFullScreenIntent").invoke(nm);
        } catch (Throwable t) { return true; }
    }

    /**
     * Разрешены ли уведомления у приложения. На 24+ проверяется общий запрет,
     * на 26+ ещё и важность канала фоновой доставки (0 — выключен).
     * При ошибке считаем, что всё включено.
     */
    public static boolean notifyOn(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Below 24 the global switch is not checked, and the method can only return false
            // through the channel test on 26+.
            if (Build.VERSION.SDK_INT >= 24 &&
                    !(Boolean) NotificationManager.class.getMethod("areNotificationsEnabled").invoke(nm)) return false;
            if (Build.VERSION.SDK_INT >= 26) {
                // канал фоновой доставки (по активному звуку)
                String ch = Sounds.channel(c, Sounds.softOn(c));
                Object chan = NotificationManager.class.getMethod("getNotificationChannel", String.class).invoke(nm, ch);
                // A channel that does not exist yet counts as enabled; only importance 0 disables.
                if (chan != null) {
                    int imp = (Integer) chan.getClass().getMethod("getImportance").invoke(chan);
                    if (imp == NotificationManager.IMPORTANCE_NONE) return false;
                }
            }
            return true;
        } catch (Throwable t) { return true; }
    }

    /**
     * На 35+ добавляет системные отступы к стартовым паддингам view;
     * на более старых версиях ничего не делает.
     */
    public static void edgeInsets(View root) {
        if (Build.VERSION.SDK_INT < 35 || root == null) return;
        // The original paddings are captured once, so each insets pass sets original plus inset
        // rather than adding up: top 8 with a 24 inset gives 32 on every pass.
        final int l = root.getPaddingLeft(), t = root.getPaddingTop(),
                  r = root.getPaddingRight(), b = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
                v.setPadding(l + in.getSystemWindowInsetLeft(), t + in.getSystemWindowInsetTop(),
                        r + in.getSystemWindowInsetRight(), b + in.getSystemWindowInsetBottom());
                // Consuming the system insets stops child views from applying them a second time.
                return in.consumeSystemWindowInsets();
            }
        });
        // Forces an insets pass now, so the listener runs even if the view is already attached.
        root.requestApplyInsets();
    }
}
