/*
 * Watches for freezes of the main thread and of the WebView page from a background daemon thread.
 * Every STEP ms the thread posts a task to the main looper that stamps mainAt. When no page probe
 * is pending, that task also evaluates a trivial script whose callback clears pageAsk, and the
 * thread measures how far these stamps lag. While a freeze lasts, a JSON record is saved to
 * preferences each round, and once more with still set to false when it ends.
 */
package pro.seldevan.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;

import org.json.JSONObject;

/**
 * Сторож зависаний: раз в пару секунд проверяет, отзываются ли главный поток
 * и страница в WebView, и записывает последнее зависание.
 */
final class Stall {
    private static final long STEP = 2000;  // как часто проверять
    private static final long LIMIT = 3000; // дольше — считается зависанием
    /**
     * Holds the current watcher thread; the loop runs only while this still points at it, so
     * stop() or a new start() ends the old thread.
     */
    private static volatile Thread job;
    /**
     * Uptime stamps are shared between the watcher and the main thread, hence volatile. pageAsk is
     * 0 when no page probe is outstanding.
     */
    private static volatile long mainAt, pageAt, pageAsk;

    private Stall() {}

    static void start(MainActivity activity) {
        // Stopping first keeps at most one watcher running.
        stop();
        Handler handler = new Handler(Looper.getMainLooper());
        mainAt = pageAt = SystemClock.uptimeMillis();
        pageAsk = 0;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                long downSince = 0, downWall = 0;
                String downWhat = null;
                while (job == Thread.currentThread()) {
                    long now = SystemClock.uptimeMillis();
                    handler.post(new Runnable() {
                        @Override public void run() {
                            mainAt = SystemClock.uptimeMillis();
                            if (pageAsk == 0 && activity.web != null) {
                                pageAsk = mainAt;
                                try {
                                    activity.web.evaluateJavascript("0",
                                        new ValueCallback<String>() {
                                            @Override public void onReceiveValue(String v) {
                                                pageAt = SystemClock.uptimeMillis();
                                                pageAsk = 0;
                                            }
                                        });
                                } catch (Throwable x) { pageAsk = 0; }
                            }
                        }
                    });
                    String what = null;
                    long ask = pageAsk;   // read once: the page's answer may clear it meanwhile
                    // Example: the main thread blocks right after stamping mainAt at time t. The
                    // check at t+2000 sees a 2000 ms lag, and the check at t+4000 sees 4000 >
                    // LIMIT and reports "main". A page freeze is only considered while the main
                    // thread is responsive.
                    if (now - mainAt > LIMIT) what = "main";
                    else if (ask > 0 && now - ask > LIMIT) what = "page";
                    if (what != null && downWhat == null) {
                        // The freeze start is the last stamp before it; subtracting the elapsed
                        // uptime from the current wall-clock time gives the saved "at".
                        downSince = (what.equals("main") ? mainAt : ask);
                        downWall = System.currentTimeMillis() - (now - downSince);
                        downWhat = what;
                    }
                    if (downWhat != null)
                        save(activity, downWhat, downWall, now - downSince,
                            what != null);
                    // downWhat is cleared only after the final save, so the record of a finished
                    // freeze ends with still set to false.
                    if (what == null) downWhat = null;
                    try { Thread.sleep(STEP); } catch (InterruptedException e) { return; }
                }
            }
        }, "seldevan-stall");
        t.setDaemon(true);
        job = t;
        t.start();
    }

    static void stop() {
        Thread t = job;
        job = null;
        if (t != null) t.interrupt();
    }

    /** Последнее зависание; still — продолжается ли оно ещё. */
    private static void save(Context c, String what, long wall, long ms, boolean still) {
        try {
            String line = new JSONObject()
                .put("kind", what).put("at", wall).put("ms", ms)
                .put("still", still).toString();
            c.getSharedPreferences("seldevan", Context.MODE_PRIVATE)
                .edit().putString("stall_last", line).apply();
        } catch (Exception ignored) {}
    }
}
