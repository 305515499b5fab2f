/*
 * Process start-up: installs a default uncaught-exception handler that records the crash in
 * internal storage, then calls Compat.channels.
 */
package pro.seldevan.app;

import android.app.Application;
import android.os.Build;

public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Last resort: an uncaught crash is written to a file before the previous handler runs
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                // FileWriter without append overwrites, so crash.txt holds only the latest crash:
                // a header line with the app name and release, Android release, maker and model,
                // then the thread name and the trace.
                java.io.FileWriter fw = new java.io.FileWriter(new java.io.File(getFilesDir(), "crash.txt"));
                fw.write("Seldevan " + BuildInfo.VERSION + " · Android " + Build.VERSION.RELEASE + " · " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + t.getName() + "\n" + sw);
                fw.close();
            } catch (Throwable ignore) {}
            // Reached even when writing failed, since any Throwable there is swallowed.
            if (prev != null) prev.uncaughtException(t, e);
        });
        Compat.channels(this);
    }
}
