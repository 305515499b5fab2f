/*
 * Where copied audio files live, and the time stamps put before transcribed parts.
 */
package pro.seldevan.app;

import android.content.Context;

import java.io.File;
import java.util.Locale;

final class RecService {
    private RecService() {}

    /** Folder for audio files copied in by pickAudio; created when missing. */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "rec");
        d.mkdirs();
        return d;
    }

    /** 75 gives "1:15", 3725 gives "1:02:05". */
    static String fmt(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                     : String.format(Locale.ROOT, "%d:%02d", m, s);
    }
}
