/*
 * The parts of an Android device that Robolectric leaves out, played as the device would: the
 * WebView page's side of N.ev (every script the app runs is kept, and each event is decoded), a
 * media stack that plays any source, loops a looping player until it is stopped, and decodes WAV
 * files, a microphone that hears someone speak, the job scheduler running its jobs, started
 * services, alarms firing, answers to activities started for a result (a picker, or a camera
 * writing its photo), the page's file input and its camera/microphone requests, the permission
 * dialog, the Back key, the other screens the app opens, taps on a notification's body and the
 * home-screen widget. Used by Start and by the tests.
 */
package pro.seldevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.appwidget.AppWidgetManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

public final class Host {
    private Host() {}

    /** Every event the app sent to the page, as JSON objects, oldest first. */
    public static final List<JSONObject> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /** The page's WebView: keeps each N.ev(...) call the app makes. */
    @Implements(WebView.class)
    public static class PageView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            super.evaluateJavascript(script, cb);
            int i = script.indexOf("N.ev(");
            if (i < 0) return;
            try { EVENTS.add(new JSONObject((String) new JSONTokener(script.substring(i + 5, script.length() - 1)).nextValue())); }
            catch (Exception e) { throw new IllegalStateException("bad event script " + script, e); }
        }
    }

    /** The device's media extractor: a WAV file is read as one raw PCM track. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        @Implementation
        protected void setDataSource(Context c, Uri uri, Map<String, String> headers) {
            try {
                byte[] f = Files.readAllBytes(new File(uri.getPath()).toPath());
                ByteBuffer h = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                if (f.length > 44 && h.getInt(0) == 0x46464952) {
                    MediaFormat fmt = MediaFormat.createAudioFormat("audio/raw", h.getInt(24), h.getShort(22));
                    addTrack(DataSource.toDataSource(c, uri, headers), fmt, java.util.Arrays.copyOfRange(f, 44, f.length));
                }
            } catch (Exception notWav) { /* left to the extractor, which finds no track */ }
            super.setDataSource(c, uri, headers);
        }
    }

    /** The device's media player: one set to loop plays on until the app stops or releases it. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected void setLooping(boolean loop) {
            super.setLooping(loop);
            MediaInfo m = getMediaInfo();
            if (!loop || m == null) return;
            @SuppressWarnings({"unchecked", "rawtypes"}) Map<Integer, Object> events = (Map) m.events;
            events.put(Integer.MAX_VALUE, events.remove(m.duration));
            m.duration = Integer.MAX_VALUE;
        }
    }

    /** The device plays any source; a http one as an endless stream, anything else for half a second. */
    public static void media() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
            source(ds).startsWith("http") ? Integer.MAX_VALUE : 500, 100));
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    private static String source(DataSource ds) {
        try { java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource"); f.setAccessible(true); return String.valueOf(f.get(ds)); }
        catch (Exception e) { return ""; }
    }

    /** The microphone hears half a second of room noise, a second and a half of voice, then quiet, in real time at 16 kHz. */
    public static void mic() {
        final long[] n = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n[0]++) {
                    boolean voice = n[0] > 8000 && n[0] < 32000;
                    b[off + i] = (short) (voice ? 6000 * Math.sin(n[0] * 0.2) : (n[0] % 7) * 10 - 30);
                }
                try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    /** Runs what the app posted to the main thread, for at least ms and until events stop coming for quietMs. */
    public static void settle(long ms, long quietMs) {
        long start = System.currentTimeMillis(), last = start;
        int seen = EVENTS.size();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            if (EVENTS.size() != seen) { seen = EVENTS.size(); last = now; }
            if (now - start >= ms && now - last >= quietMs) return;
            if (now - start > 120_000) return;
        }
    }

    /** Waits up to ms for an event of this type, running the main thread meanwhile. */
    public static JSONObject await(String type, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            synchronized (EVENTS) { for (JSONObject e : EVENTS) if (type.equals(e.optString("type"))) { EVENTS.remove(e); return e; } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return null;
    }

    /** The page MainActivity loaded finishes loading: its WebViewClient hears onPageFinished once. */
    public static void loaded(MainActivity a) {
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, shadowOf(a.web).getLastLoadedUrl());
    }

    public static Bridge bridge(MainActivity a) {
        return (Bridge) shadowOf(a.web).getJavascriptInterface("Seldevan");
    }

    /** The job scheduler runs every pending job once. */
    public static int runJobs() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        int n = 0;
        for (JobInfo j : ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            @SuppressWarnings("unchecked") Class<? extends JobService> k = (Class<? extends JobService>) Class.forName(j.getService().getClassName());
            Robolectric.buildService(k).create().get().onStartJob(null);
            n++;
        }
        return n;
    }

    /** Starts each service the app asked to start. */
    @SuppressWarnings("unchecked")
    public static List<Service> runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> k = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            out.add(Robolectric.buildService(k, i).create().startCommand(0, 1).get());
        }
        return out;
    }

    /** Fires every alarm whose time has come; returns how many. */
    public static int fireAlarms() {
        Context c = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms())
            if (s.getTriggerAtMs() <= System.currentTimeMillis()) { am.fireAlarm(s); n++; }
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> shown() {
        return shadowOf(notifications()).getAllNotifications();
    }

    /** Titles, texts and action labels of the notifications on show. */
    public static List<String> notes() {
        List<String> out = new ArrayList<>();
        for (Notification n : shown()) {
            String s = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            for (int i = 0; n.actions != null && i < n.actions.length; i++) s += (i == 0 ? " | " : ", ") + n.actions[i].title;
            out.add(s);
        }
        return out;
    }

    /** The user taps the notification action whose label contains label; false when none shows one. */
    public static boolean tap(String label) throws Exception {
        for (Notification n : shown())
            for (int i = 0; n.actions != null && i < n.actions.length; i++)
                if (n.actions[i].title.toString().contains(label)) {
                    n.actions[i].actionIntent.send();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
        return false;
    }

    /** The user taps the body of the notification whose title contains title; false when none shows one. */
    public static boolean touch(String title) throws Exception {
        NotificationManager nm = notifications();
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            Notification n = s.getNotification();
            if (!String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) continue;
            if (n.contentIntent != null) n.contentIntent.send();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), s.getId());
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        return false;
    }

    /**
     * The capture widget on the home screen, placed by the launcher the first time with the
     * provider's initial layout (onUpdate then runs); tap taps it. Its texts and background colour.
     */
    public static List<String> widget(boolean tap) {
        Context c = RuntimeEnvironment.getApplication();
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int[] ids = m.getAppWidgetIds(new ComponentName(c, CaptureWidget.class));
        int id = ids.length > 0 ? ids[0] : shadowOf(m).createWidget(CaptureWidget.class, R.layout.widget_capture_glass);
        View v = shadowOf(m).getViewFor(id);
        if (tap) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }
        List<String> out = texts(tree(v));
        out.add(String.format("background #%08X", ((ColorDrawable) v.getBackground()).getColor()));
        return out;
    }

    /** The page asks the WebView for video and/or audio; what MainActivity's WebChromeClient grants, or "denied". */
    public static String media(MainActivity a, List<String> wanted) {
        String[] res = wanted.stream().map(w -> "video".equals(w) ? PermissionRequest.RESOURCE_VIDEO_CAPTURE
            : "audio".equals(w) ? PermissionRequest.RESOURCE_AUDIO_CAPTURE : w).toArray(String[]::new);
        String[] got = {"unanswered"};
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(shadowOf(a.web).getLastLoadedUrl()); }
            @Override public String[] getResources() { return res; }
            @Override public void grant(String[] g) { got[0] = "granted " + Arrays.toString(g); }
            @Override public void deny() { got[0] = "denied"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    /** Back is pressed and the page's N.back() answers answer; whether the task moved to the back. */
    public static boolean back(MainActivity a, String answer) throws Exception {
        java.lang.reflect.Field f = ShadowActivity.class.getDeclaredField("isTaskMovedToBack");
        f.setAccessible(true);
        f.setBoolean(shadowOf(a), false);
        a.onBackPressed();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return shadowOf(a).isTaskMovedToBack();
    }

    /** Activities the app started that are not yet taken, those for MainActivity aside. */
    private static final ArrayDeque<Intent> STARTED = new ArrayDeque<>();

    /** Takes the intents the app started for MainActivity; the others stay for nextStarted, in order. */
    public static List<Intent> forMain() {
        List<Intent> out = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) out.add(i);
            else STARTED.add(i);
        return out;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return STARTED.isEmpty() ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : STARTED.poll();
    }

    /**
     * Answers the activity started for a result: a picked file, or a cancel when file is null. A
     * camera asked for its photo at EXTRA_OUTPUT writes the file's bytes there and returns no data.
     * Returns what was handed back.
     */
    public static String answer(Activity a, File file) throws Exception {
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = file != null && out != null ? Files.readAllBytes(file.toPath()) : null;
        if (photo != null) try (OutputStream o = a.getContentResolver().openOutputStream(out)) { o.write(photo); }
        shadowOf(a).receiveResult(started, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null || out != null ? null : new Intent().setData(Uri.fromFile(file)));
        if (file == null) return "cancelled";
        if (out == null) return "picked " + Uri.fromFile(file);
        try (InputStream in = a.getContentResolver().openInputStream(out)) {
            return "photo at " + out + (Arrays.equals(in.readAllBytes(), photo) ? " holds " : " differs from ") + file;
        }
    }

    /** The page's file input opens with these accept types; got hears what the page receives. */
    public static boolean fileInput(MainActivity a, String accept, boolean capture, boolean multiple, ValueCallback<Uri[]> got) {
        WebChromeClient.FileChooserParams p = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept.split(","); }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        return shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, got, p);
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** The user grants or denies the permission dialog on show; false when none waits. */
    public static boolean permit(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == answered) return false;
        answered = r;
        int[] res = new int[r.requestedPermissions.length];
        Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The screen that open() showed, until it closes. */
    private static ActivityController<? extends Activity> screen;

    /** Opens the next activity the app started, with that very intent; the texts it shows. */
    @SuppressWarnings("unchecked")
    public static List<String> open() throws Exception {
        Intent i = nextStarted();
        if (i == null || i.getComponent() == null) throw new IllegalStateException("no activity of the app was started: " + i);
        screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
        return texts();
    }

    /** root and the views inside it, top to bottom. */
    private static List<View> tree(View root) {
        List<View> out = new ArrayList<>();
        ArrayDeque<View> q = new ArrayDeque<>(List.of(root));
        while (!q.isEmpty()) {
            View v = q.pollFirst();
            out.add(v);
            if (v instanceof ViewGroup) for (int k = ((ViewGroup) v).getChildCount() - 1; k >= 0; k--) q.addFirst(((ViewGroup) v).getChildAt(k));
        }
        return out;
    }

    /** The views on the open screen that show, top to bottom. */
    private static List<View> shownViews() {
        List<View> out = tree(screen.get().getWindow().getDecorView());
        out.removeIf(v -> !v.isShown());
        return out;
    }

    /** The texts of these views, in order. */
    private static List<String> texts(List<View> views) {
        List<String> out = new ArrayList<>();
        for (View v : views) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The user leaves the app with the open screen in front: it pauses and stops, and closes if it finished. */
    public static void leaveScreen() {
        if (screen == null) return;
        screen.pause().stop();
        if (screen.get().isFinishing()) closeScreen();
    }

    /** The user comes back to the screen that is still open: it restarts and resumes. */
    public static void returnToScreen() {
        if (screen != null) screen.restart().resume();
    }

    /** The open screen, already stopped, is destroyed. */
    public static void closeScreen() {
        if (screen != null) screen.destroy();
        screen = null;
    }

    /** The texts on the open screen, top to bottom; "closed" once it has finished. */
    public static List<String> texts() {
        return screen == null ? List.of("closed") : texts(shownViews());
    }

    /** Presses the open screen's button whose label contains label; the texts it shows then. */
    public static List<String> press(String label) {
        if (screen == null) throw new IllegalStateException("no screen is open");
        Button hit = null;
        for (View v : shownViews()) if (hit == null && v instanceof Button && ((Button) v).getText().toString().contains(label)) hit = (Button) v;
        if (hit == null) throw new IllegalArgumentException("no button " + label);
        hit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.get().isFinishing()) leaveScreen();
        return texts();
    }
}
