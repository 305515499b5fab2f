package pro.seldevan.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Full-screen ringing screen shown over the lock screen.
 * A looping alarm tone, vibration, and the actions "Done ✓" (reminders only),
 * "Stop" and "Snooze" (re-fires in 10 minutes). If it rings for 2 minutes without
 * an answer, the sound is stopped.
 */
public class AlarmActivity extends Activity {
    private String id;
    private String title;
    private String kind;
    private MediaPlayer mp;
    private Ringtone ring;
    private Vibrator vib;
    /** Volume the alarm starts at; it climbs toward full volume while ringing. */
    private float vol = 0.25f;
    private final Handler handler = new Handler();

    /** True while the alarm should be sounding. It's switched on before the delayed
     *  start below and off the instant it's silenced — so a silence that lands while
     *  we're still waiting is remembered and `startSound` will not sneak in after it.
     *  Also stops it double-starting if the user leaves and comes straight back. */
    private boolean wantSound;
    /** True between onResume and onPause — i.e. while the alarm is actually on
     *  screen in front of the user. No sound is produced until this is true. */
    private boolean resumed;
    /** Set when a note is being opened from the alarm; onStop then finishes us. */
    private boolean leaving;
    /** We handed the alarm back because the user left the screen while the phone
     *  was awake. It must not be handed back twice. */
    private boolean handedBack;

    /** The alarm on screen, by id, so anything outside (a sync, a silence, a
     *  tap on the notification) can reach the right instance. null when closed. */
    private static WeakReference<AlarmActivity> open =
        new WeakReference<AlarmActivity>(null);

    /** Scheduled time of the alarm, from the intent. */
    private long due;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Show over the lock screen, turn the screen on and keep it on while ringing.
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        kind = getIntent().getStringExtra("kind");
        due = getIntent().getLongExtra("due", 0);
        // Without an id there is nothing to ring or dismiss.
        if (id == null) { finish(); return; }
        // The instance registers itself only after the id check, so the static lookups never match
        // an alarm without an id.
        open = new WeakReference<AlarmActivity>(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(dp(28), dp(40), dp(28), dp(40));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1B1530, 0xFF0B0B12, 0xFF231433}));

        String who = Faces.name(this, getIntent().getStringExtra("who"));
        Bitmap pic = Faces.bitmap(this, getIntent().getStringExtra("who"));
        if (pic != null) {
            ImageView av = new ImageView(this);
            av.setImageBitmap(pic);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(96), dp(96));
            ap.gravity = android.view.Gravity.CENTER_HORIZONTAL; ap.bottomMargin = dp(14);
            root.addView(av, ap);
        }
        TextView heading = new TextView(this);
        // A null or unknown kind is shown as a reminder, which matches the reminder flag below.
        String kw = "alarm".equals(kind) ? "Будильник" : "timer".equals(kind) ? "Таймер" : "Напоминание";
        heading.setText(who.isEmpty() ? kw : who + " · " + kw);
        heading.setTextColor(0xFFA9ADC8);
        heading.setTextSize(16);
        heading.setGravity(android.view.Gravity.CENTER);
        heading.setLetterSpacing(0.12f);

        TextView clock = new TextView(this);
        clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(64);
        clock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        clock.setGravity(android.view.Gravity.CENTER);

        TextView msg = new TextView(this);
        msg.setText(title == null ? "" : title);
        msg.setTextColor(0xFFF2F3FA);
        msg.setTextSize(26);
        msg.setGravity(android.view.Gravity.CENTER);
        msg.setPadding(0, dp(18), 0, dp(40));

        // A note under the title when the alarm fires late. No line at all when
        // it fired on time.
        String lateNote = AlarmTime.lateNote(
            due, System.currentTimeMillis(), TimeZone.getDefault());
        TextView late = null;
        if (!lateNote.isEmpty()) {
            late = new TextView(this);
            // The note comes in parentheses; strip them and capitalize.
            String noBrackets = lateNote.trim().replaceAll("^\\(|\\)$", "");
            String txt = Character.toUpperCase(noBrackets.charAt(0))
                + noBrackets.substring(1);
            late.setText(txt);
            late.setTextColor(0xFFFFC978);
            late.setTextSize(15);
            late.setGravity(android.view.Gravity.CENTER);
            late.setPadding(0, 0, 0, dp(28));
            // The message's bottom padding shrinks from 40 to 10 so the lateness line sits close
            // under it.
            msg.setPadding(0, dp(18), 0, dp(10));
        }

        // Anything that is neither an alarm nor a timer is a reminder, which gets
        // a "Done" button.
        boolean reminder = !"alarm".equals(kind) && !"timer".equals(kind);
        // title may be null, so it is checked before matching.
        boolean medication = reminder && title != null && Pattern
            .compile("^Выпить:|таблет|лекарств|капл[иею]|капсул|укол|инсулин|давлени|сироп|витамин",
                     Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(title).find();

        Button done = null;    // завершить = засчитать выполнение
        if (reminder) done = button(medication ? "Выпил(а) ✓" : "Сделано ✓",
            0xFF2FB67E, 0xFF1F8F86);
        Button dismiss = reminder ? button("Стоп", 0x22FFFFFF, 0x22FFFFFF)
            : button("Стоп", 0xFF667EEA, 0xFF764BA2);
        Button snooze = button("Отложить на 10 мин", 0x22FFFFFF, 0x22FFFFFF);
        // A reminder may carry a note; offer a button to open it when present.
        final String note = AlarmReceiver.noteFor(this, id);
        // The button exists only when the reminder has a note; openNote receives that note as the
        // target.
        Button fileBtn = note.isEmpty() ? null : button("Посмотреть вложения", 0xFF5B6CFF, 0xFF8A5BFF);
        if (fileBtn != null) fileBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openNote(note); }
        });
        if (done != null) done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Засчитаем выполнение ДО done().
                AlarmReceiver.made(AlarmActivity.this, id, title);
                done();
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { done(); }
        });
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { snooze(); }
        });

        root.addView(heading);
        root.addView(clock);
        root.addView(msg);
        if (late != null) root.addView(late);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(58));
        lp.bottomMargin = dp(12);
        if (fileBtn != null) root.addView(fileBtn, lp);
        if (done != null) root.addView(done, lp);
        root.addView(dismiss, lp);
        root.addView(snooze, new LinearLayout.LayoutParams(-1, dp(58)));

        setContentView(root);
        Compat.edgeInsets(root);
        // Start the alarm shortly after the activity is on screen, and only while it
        // actually is. `wantSound` guards against it starting twice if we leave and
        // return during the delay, and `silenceIfOpen` clears it so a silence that
        // lands in that window is not overridden.
        start();
        // Cap ringing at ~2 min so it can't run indefinitely if ignored. `fired` is
        // the wall-clock ring time; `0` means unknown, in which case the full
        // 2 min cap applies from now.
        final long fired = getIntent().getLongExtra("fired", 0);
        // Ringing is capped at two minutes from the firing time, not from when this screen
        // appeared. If it fired 30 s ago the cap is 90 000 ms; if it fired more than 2 min ago the
        // cap is 0 and the sound stops as soon as possible. A missing time (0) gets the full 120
        // 000 ms.
        long graceMs = fired > 0L
            ? Math.max(0L, 120_000L - (System.currentTimeMillis() - fired))
            : 120_000L;
        handler.postDelayed(new Runnable() {
            // When the cap expires the sound stops and is recorded as stopped, but the screen
            // stays open so the user can still act on it.
            @Override public void run() { stopSound(); AlarmReceiver.stopped(AlarmActivity.this, id); }
        }, graceMs);
    }

    /** A full-width rounded button with its own gradient per action. */
    private Button button(String label, int c1, int c2) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(17f);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c1, c2});
        bg.setCornerRadius(dp(18));
        b.setBackground(bg);
        return b;
    }

    /**
     * This converts dp to pixels with rounding. For example, 18 dp at density 2.625 gives 47.25 +
     * 0.5, which truncates to 47 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /** Silence before any sound, measured from when the alarm rang, not from now. */
    static final long SOUND_DELAY_MS = 4500;

    /** Arm the alarm's sound. The delay is measured from the firing time rather
     *  than from now; if it has already run out (or the firing time is unknown),
     *  the sound starts at once. */
    private void start() {
        long fired = getIntent().getLongExtra("fired", 0);
        // The delay is what is left of SOUND_DELAY_MS since firing. If it fired 1000 ms ago the
        // delay is 3500 ms; if it fired 6 s ago the delay is 0. wantSound is set before posting,
        // so a stopSound during the wait cancels the start.
        long delay = fired > 0
            ? Math.max(0, SOUND_DELAY_MS - (System.currentTimeMillis() - fired))
            : 0;
        wantSound = true;
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (!isFinishing()) startSound();
        } }, delay);
    }

    private void startSound() {
        // Play only when the alarm is actually on screen in front of the user. If
        // we're not resumed, stay quiet; onResume will re-evaluate.
        if (!resumed || !wantSound || mp != null || ring != null) return;
        AlarmReceiver.quiet(this, id, title == null ? "" : title,
            kind == null ? "reminder" : kind,
            getIntent().getStringExtra("who") == null ? "" : getIntent().getStringExtra("who"),
            due);
        try {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A repeat index of 0 loops the whole pattern (wait 0, buzz 400, pause 900, buzz 400,
            // pause 2400) until stopSound cancels it.
            if (vib != null) vib.vibrate(new long[]{0, 400, 900, 400, 2400}, 0);
        } catch (Throwable ignore) {}
        boolean ear = Sounds.soft(this, kind);
        mp = Sounds.play(this, Sounds.current(this), true, vol, ear);
        if (mp != null) {
            // Start quiet and climb to full volume, one step per second.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mp != null) {
                        // Each step adds 0.15 / 4 = 0.0375. From the starting 0.25 it takes 20
                        // one-second steps (about 20 s) to reach 1.0, and Math.min keeps it from
                        // overshooting. The loop checks mp each time, so it ends once stopSound
                        // clears the player.
                        vol = Math.min(1f, vol + 0.15f / 4f);
                        try { mp.setVolume(vol, vol); } catch (Throwable ignore) {}
                        if (vol < 1f) handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } else {
            // This is the fallback when the media player could not be created: the system ringtone
            // with the same audio attributes. Looping is set through reflection and only on API
            // 28+, where setLooping exists. Any failure leaves the alarm silent rather than
            // crashing.
            try { ring = RingtoneManager.getRingtone(this, Sounds.uri(this, "system")); if (ring != null) { ring.setAudioAttributes(Sounds.attrs(ear)); if (Build.VERSION.SDK_INT >= 28) { try { Ringtone.class.getMethod("setLooping", boolean.class).invoke(ring, true); } catch (Throwable ignore) {} } ring.play(); } } catch (Throwable ignore) {}
        }
    }

    private void stopSound() {
        wantSound = false;          // also means a pending delayed start won't fire
        try { if (ring != null) ring.stop(); } catch (Throwable ignore) {}
        ring = null;
        try { if (mp != null) { mp.stop(); mp.release(); } } catch (Throwable ignore) {}
        mp = null;
        try { if (vib != null) vib.cancel(); } catch (Throwable ignore) {}
    }

    /** Завершить: остановить звук, отметить остановку, отправить подтверждение
     *  и убрать уведомление. */
    private void done() {
        stopSound();
        AlarmReceiver.stopped(this, id);
        RemAck.send(this, id);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id.hashCode());
        finish();
    }

    /** Открыть вложение напоминания в приложении: звук останавливается,
     *  уведомление убирается. */
    private void openNote(String url) {
        stopSound();
        AlarmReceiver.stopped(this, id);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .cancel(id.hashCode());
        Intent go = new Intent(this, MainActivity.class)
            .setAction("pro.seldevan.NOTE")
            .putExtra("note", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && km != null && km.isKeyguardLocked()) {
            // Ask the system to dismiss the lock screen so the note can be shown.
            try {
                KeyguardManager.class
                    .getMethod("requestDismissKeyguard",
                        Activity.class,
                        Class.forName("android.app.KeyguardManager$KeyguardDismissCallback"))
                    .invoke(km, this, null);
            } catch (Throwable ignore) {}
        }
        // onStop finishes us once the note is in front.
        leaving = true;
        startActivity(go);
    }

    /** Отложить на 10 минут и закрыть. */
    private void snooze() {
        // The snooze is scheduled first. done() then stops the sound, sends the acknowledgement
        // and removes the notification of the original alarm.
        snoozeLater(this, id, title, kind, getIntent().getStringExtra("who"));
        done();
    }

    /** Отложить алерт на 10 минут: одноразовое «+10 мин» с собственным id, чтобы
     *  не затереть исходный. Отсчёт от «сейчас». Заметка переносится вместе с ним. */
    static void snoozeLater(Context ctx, String id, String title, String kind, String who) {
        try {
            JSONObject nt = new JSONObject()
                .put("id", id + "-s" + (System.currentTimeMillis() / 1000L))
                .put("title", title == null ? "Напоминание" : title)
                .put("kind", kind == null ? "reminder" : kind)
                .put("repeat", "")
                .put("at", System.currentTimeMillis() + 10 * 60 * 1000L)
                .put("who", who == null ? "" : who);
            String anote = AlarmReceiver.noteFor(ctx, id);
            if (!anote.isEmpty()) nt.put("note", anote);
            Alarms.put(ctx, nt);
        } catch (Exception ignore) {}
    }

    /** Stop the sound without leaving the screen. */
    static void silenceIfOpen(String id) {
        AlarmActivity a = open.get();
        if (a != null && id.equals(a.id)) {
            a.runOnUiThread(new Runnable() { @Override public void run() {
                a.stopSound();
            } });
        }
    }

    /** Close the alarm with this id if it is on screen. Matched on id, so a
     *  different alarm is never touched. The sound stops first. */
    static void closeIfOpen(String id) {
        final AlarmActivity a = open.get();
        if (a != null && id.equals(a.id)) {
            a.runOnUiThread(new Runnable() { @Override public void run() {
                a.stopSound(); a.finish();
            } });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instance re-registers on resume so that, after a recreate, the visible instance is
        // the one reached by silenceIfOpen and closeIfOpen.
        open = new WeakReference<AlarmActivity>(this);
        resumed = true;
        // Start now if the delay has already passed; otherwise the delayed start
        // will do it.
        if (wantSound && mp == null && ring == null) {
            long fired = getIntent().getLongExtra("fired", 0);
            // The check matches the test in start(): sound starts here only when no delay remains.
            // Otherwise the posted start in start() is still pending and will fire on its own.
            if (fired == 0 || System.currentTimeMillis() - fired >= SOUND_DELAY_MS) startSound();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No longer in front: a pending delayed start will now stay quiet.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set by openNote; the note screen now owns the foreground, so this screen just closes
        // without handing the alarm back.
        if (leaving) { finish(); return; }
        // A finish or a configuration change such as rotation is not the user leaving, so the
        // alarm is not handed back.
        if (isFinishing() || isChangingConfigurations()) return;
        // If nothing is sounding and no start is pending, there is nothing to hand back.
        // handedBack makes sure the handback happens at most once.
        if (handedBack || (mp == null && ring == null && !wantSound)) return;
        boolean awake = true;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) try { awake = pm.isInteractive(); } catch (Throwable ignore) {}
        // The user left the alarm while the phone is awake: silence it here and
        // hand it back to the receiver. With the screen off it stays as it is.
        if (awake) {
            // The flag is set before anything else so that a second onStop cannot hand the alarm
            // back again.
            handedBack = true;
            stopSound();
            AlarmReceiver.handback(this, id, title == null ? "" : title,
                kind == null ? "reminder" : kind,
                getIntent().getStringExtra("who") == null ? "" : getIntent().getStringExtra("who"),
                due);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Treat back as an explicit dismissal (same as Stop).
        done();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String other = intent.getStringExtra("id");
        // A repeat of the same alarm, or an intent without an id, keeps the current screen and its
        // sound state as they are.
        if (other == null || other.equals(id)) return;
        // A different alarm arrived: stop the current one, record it as quiet,
        // then rebuild the screen for the new one.
        stopSound();
        AlarmReceiver.stopped(this, id);
        // The old alarm is recorded as quiet under its own id, title and due time. These reads use
        // the old intent, so they must come before setIntent.
        AlarmReceiver.quiet(this, id, title == null ? "" : title,
            kind == null ? "reminder" : kind,
            getIntent().getStringExtra("who") == null ? "" : getIntent().getStringExtra("who"),
            due);
        setIntent(intent);
        // This drops the pending sound start, the volume ramp and the two-minute cap of the old
        // alarm. recreate() then runs onCreate again with the new intent, which schedules fresh
        // ones.
        handler.removeCallbacksAndMessages(null);
        recreate();
    }

    @Override
    protected void onDestroy() {
        stopSound();
        // Pending callbacks are removed so that none of them (start, ramp or cap) runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Clear the registry only if it still points at us — a recreate() can
        // overlap two instances briefly, and the newer must keep the slot.
        if (open.get() == this) open.clear();
        super.onDestroy();
    }
}
