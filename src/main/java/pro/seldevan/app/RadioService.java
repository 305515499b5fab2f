/*
 * Keeps a media-style notification and a MediaSession in step with the radio player's state, which
 * callers report through the static sync method. sync stores the state, the title and whether the
 * user caused the change in static fields. It then starts the service with the show action, or
 * stops it when the state is stopped or error. onStartCommand sends notification button presses to
 * the player returned by Radio.current and then redraws through show. show refreshes the session,
 * builds the notification and chooses between foreground with a Wi-Fi lock or a plain dismissible
 * notification; onDestroy releases all three.
 */
package pro.seldevan.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

/** Foreground-сервис радио: уведомление с кнопками, локскрин/наушники (MediaSession). Управление плеером — у Radio. */
public class RadioService extends Service {
    /**
     * Channel id shared by channel() and the notification builder, so the notification is posted
     * to the channel that channel() creates.
     */
    static final String CH = "radio";
    /**
     * One notification id for startForeground, notify and cancel, so each call replaces or removes
     * the same notification.
     */
    static final int NOTE = 7310;

    /**
     * Actions handled by onStartCommand; any other action only redraws.
     */
    static final String A_SHOW = "pro.seldevan.RADIO_SHOW";
    static final String A_PLAY = "pro.seldevan.RADIO_PLAY";
    static final String A_PAUSE = "pro.seldevan.RADIO_PAUSE";
    static final String A_STOP = "pro.seldevan.RADIO_STOP";

    /** Текущее состояние — источник правды для сервиса (пишет sync). */
    static volatile String state = "stopped";
    static volatile String name = "";
    /**
     * Only the exact string "user" sets this; a pause with byUser false stays ongoing in show.
     */
    static volatile boolean byUser = false; // состояние сменил сам пользователь

    private WifiManager.WifiLock wifi;
    private MediaSession mediaSession;

    /** Обновить уведомление/сессию под новое состояние; запустить/остановить сервис. Не кидает. */
    static void sync(Context ctx, String st, String title, String userBy) {
        // Null inputs become "stopped" and "", so later equals and isEmpty calls never see null.
        state = st == null ? "stopped" : st;
        name = title == null ? "" : title;
        byUser = "user".equals(userBy);
        Intent svc = new Intent(ctx, RadioService.class).setAction(A_SHOW);
        try {
            // Any other string keeps the service running. For example, an unknown state reaches
            // show with playing, paused and preparing all false: it is not ongoing, reads
            // "играет", offers the pause button and maps to STATE_STOPPED.
            if (!"stopped".equals(state) && !"error".equals(state)) {
                try {
                    ctx.startService(svc);
                } catch (IllegalStateException fg) { // фоновый старт сервиса запрещён — поднимаем foreground-версией
                    // The call goes through reflection. Below API 26 the caught exception is
                    // dropped and nothing is retried.
                    if (Build.VERSION.SDK_INT >= 26) Context.class.getMethod("startForegroundService", Intent.class).invoke(ctx, svc);
                }
            } else {
                ctx.stopService(new Intent(ctx, RadioService.class));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Start-only service; returning null refuses binding.
     */
    @Override public IBinder onBind(Intent i) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is a plain redraw. An intent without an action becomes the string "null"
        // and also falls through to the redraw.
        String a = (intent == null) ? A_SHOW : String.valueOf(intent.getAction());
        Radio r = Radio.current();
        if (A_PLAY.equals(a)) {
            // With no current player there is nothing to resume, so the service ends instead of
            // showing a notification for nothing.
            if (r == null) { stopSelf(); return START_NOT_STICKY; }
            r.resume();
        } else if (A_PAUSE.equals(a)) {
            if (r != null) r.pause();
        } else if (A_STOP.equals(a)) {
            if (r != null) r.stop();
            // Returns before show, so no notification is rebuilt for a service that is ending.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Redraws from the static state, which keeps its old value until the player reports back
        // through sync.
        show(state);
        return START_NOT_STICKY;
    }

    /**
     * Distinct request codes keep the play, pause and stop PendingIntents from overwriting one
     * another. Both uses of code 34 build the same stop intent.
     */
    private PendingIntent act(String action, int code) {
        Intent i = new Intent(this, RadioService.class).setAction(action);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Строит уведомление: при воспроизведении/подключении и при паузе не от пользователя — ongoing (foreground); при паузе пользователем — обычное сворачиваемое. */
    private void show(String st) {
        boolean playing = "playing".equals(st), paused = "paused".equals(st), preparing = "preparing".equals(st);
        // Worked case: paused with byUser true gives ongoing false, so the notification can be
        // swiped away and the Wi-Fi lock is released. A pause not made by the user stays
        // foreground.
        boolean ongoing = playing || preparing || (paused && !byUser);
        // Runs first so the session token exists when MediaStyle is attached below.
        session(st);
        channel(this);
        Notification.Builder b = Compat.builder(this, CH);
        Bitmap big = Compat.logo(this);
        if (big != null) b.setLargeIcon(big);
        PendingIntent open = PendingIntent.getActivity(this, 31, new Intent(this, MainActivity.class).setAction("pro.seldevan.RADIO"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(name.isEmpty() ? "Радио" : name)
                .setContentText(preparing ? "Радио · подключаюсь…" : paused ? "Радио · пауза" : "Радио · играет")
                .setContentIntent(open)
                .setShowWhen(false)
                .setOngoing(ongoing)
                .setDeleteIntent(act(A_STOP, 34)); // смахнули уведомление — радио тоже гасим
        // The play or pause action must be added first and Stop second, because
        // setShowActionsInCompactView(0, 1) picks actions by index.
        if (paused) b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play, "Играть", act(A_PLAY, 32)).build());
        else b.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Пауза", act(A_PAUSE, 33)).build());
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Стоп", act(A_STOP, 34)).build());
        try { // MediaStyle — раскрывающийся плеер + управление с локскрина/наушников via MediaSession
            Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1);
            if (mediaSession != null) ms.setMediaSession(mediaSession.getSessionToken());
            b.setStyle(ms);
        } catch (Throwable ignored) {
        }
        Notification n = b.build();
        // If the foreground calls fail, the service stops itself rather than running without its
        // notification.
        try {
            if (ongoing) {
                startForeground(NOTE, n);
                wifi(true);
            } else {
                startForeground(NOTE, n); // сначала подтверждаем foreground…
                stopForeground(false); // …и снимаем, оставляя то же уведомление видимым
                wifi(false);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE, n);
            }
        } catch (Throwable pushOn) {
            stopSelf();
        }
    }

    /**
     * Creates the session on the first call only. Every call then rewrites its metadata and
     * playback state from the static name and the given state.
     */
    private void session(String st) {
        try {
            if (mediaSession == null) {
                mediaSession = new MediaSession(this, "SeldevanRadio");
                mediaSession.setCallback(new MediaSession.Callback() { // локскрин/наушники → тот же плеер Radio
                    @Override public void onPlay() { Radio r = Radio.current(); if (r != null) r.resume(); }
                    @Override public void onPause() { Radio r = Radio.current(); if (r != null) r.pause(); }
                    @Override public void onStop() { Radio r = Radio.current(); if (r != null) r.stop(); }
                });
                setFlags(mediaSession);
            }
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, name.isEmpty() ? "Радио" : name)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Радио · Seldevan")
                    .build());
            // playing maps to PLAYING, preparing to BUFFERING and paused to PAUSED; stopped, error
            // and unknown states map to STOPPED.
            int ps = "playing".equals(st) ? PlaybackState.STATE_PLAYING
                    : ("preparing".equals(st) ? PlaybackState.STATE_BUFFERING
                    : ("paused".equals(st) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED));
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(ps, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
            // The session is active for every state except STOPPED, so lock-screen and headset
            // controls reach the callback only then.
            mediaSession.setActive(ps != PlaybackState.STATE_STOPPED);
        } catch (Throwable ignored) {
        }
    }

    private static void setFlags(MediaSession s) {
        // Newer platforms ignore these flags, so any failure is swallowed.
        try { s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS); } catch (Throwable ignored) { }
    }

    /**
     * The lock is created once and is not reference counted. Repeated ongoing redraws acquire it
     * at most once, and a single release drops it.
     */
    private void wifi(boolean want) {
        try {
            if (want) {
                if (wifi == null) {
                    wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "seldevan:radio");
                    wifi.setReferenceCounted(false);
                }
                if (!wifi.isHeld()) wifi.acquire(); // не даём Wi-Fi засыпать при выключенном экране
            } else if (wifi != null && wifi.isHeld()) {
                wifi.release();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Releases the Wi-Fi lock, removes the notification and releases the session. Each step is
     * guarded so a failure does not skip the rest or super.onDestroy.
     */
    @Override public void onDestroy() {
        wifi(false);
        try { stopForeground(true); } catch (Throwable ignored) { }
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTE); } catch (Throwable ignored) { }
        if (mediaSession != null) {
            try { mediaSession.setActive(false); mediaSession.release(); } catch (Throwable ignored) { }
            mediaSession = null;
        }
        super.onDestroy();
    }

    /**
     * Called on every show. Creating a channel with an existing id does not add a second one, and
     * IMPORTANCE_LOW keeps it silent.
     */
    static void channel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
                Class<?> nc = Class.forName("android.app.NotificationChannel");
                Object ch = nc.getConstructor(String.class, CharSequence.class, int.class).newInstance(CH, "Радио", NotificationManager.IMPORTANCE_LOW); // тихий канал — без звука, это просто плеер
                nc.getMethod("setShowBadge", boolean.class).invoke(ch, false);
                NotificationManager.class.getMethod("createNotificationChannel", nc).invoke(nm, ch);
            } catch (Throwable ignored) {
            }
        }
    }
}
