/*
 * Start-up housekeeping: removes what the app itself leaves behind, the per-request voice files
 * in the cache (say-<id>.audio) older than a day and copied audio files older than a week.
 */
package pro.seldevan.app;

import android.content.Context;

import java.io.File;

final class Update {
    private Update() {}

    static final long SAY_MS = 24L * 3600 * 1000;
    static final long REC_MS = 7L * 24 * 3600 * 1000;

    static void cleanup(Context c) {
        long now = System.currentTimeMillis();
        File[] say = c.getCacheDir().listFiles();
        for (int i = 0; say != null && i < say.length; i++)
            if (say[i].getName().startsWith("say-") && now - say[i].lastModified() > SAY_MS) say[i].delete();
        File[] rec = RecService.dir(c).listFiles();
        for (int i = 0; rec != null && i < rec.length; i++)
            if (rec[i].isFile() && now - rec[i].lastModified() > REC_MS) rec[i].delete();
    }
}
