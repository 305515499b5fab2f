/*
 * Returns a file of synthesized audio for a text. Texts of at most CACHE_BODY characters are
 * looked up under cacheDir/tts by a SHA-1 key of url, text and the current 12-hour slot. On a
 * miss, or for longer texts, the text is POSTed to url and the response is streamed into
 * say-<id>.audio. A non-empty cacheable result is then renamed into the cache, and the cache is
 * trimmed by last-modified time. cached tells callers whether a returned file lies in that cache
 * directory.
 */
package pro.seldevan.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/** Кэш синтезированных фраз голоса. Тексты длиннее CACHE_BODY не кэшируются. */
final class VoiceCache {

    private VoiceCache() {}

    static final String DIR = "tts";
    /** Не копим на карте бесконечно — старые по дате доступа удаляются. */
    static final int CACHE_MAX = 200;
    static final int CACHE_BODY = 600;
    /** Время в ключе кэша дискретизировано окнами по 12 ч. */
    static final long SLOT_MS = 12L * 60 * 60 * 1000;

    /**
     * A null file or a file without a parent gives false.
     */
    static boolean cached(File f) {
        File parent = (f == null) ? null : f.getParentFile();
        return parent != null && DIR.equals(parent.getName());
    }

    /** Готовый путь к сырому аудио: берём из кэша либо синтезируем POST-запросом на url и
     *  кладём в кэш. Соединение открывается через NetProxy. */
    static File get(File cacheDir, String id, String url, String apiKey, String text) throws Exception {
        File cached = null;
        if (text.length() <= CACHE_BODY) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The slot changes at fixed 12-hour boundaries, so an entry made just before a
            // boundary stops matching right after it and is synthesized again.
            long slot = System.currentTimeMillis() / SLOT_MS;
            byte[] d = md.digest((url + "\n" + text + "\n" + slot).getBytes("UTF-8"));
            StringBuilder key = new StringBuilder();
            // The 20 digest bytes become a 40-character hex name.
            for (byte b : d) key.append(String.format("%02x", b));
            File dir = new File(cacheDir, DIR);
            cached = new File(dir, key + ".audio");
            // length() is 0 for a missing file, so empty files also count as misses.
            if (cached.length() > 0) {
                // Refreshing the time on each hit keeps recently used entries last in eviction
                // order.
                cached.setLastModified(System.currentTimeMillis());
                return cached;
            }
        }
        HttpURLConnection c = (HttpURLConnection) NetProxy.open(new URL(url));
        c.setConnectTimeout(10_000);
        c.setReadTimeout(60_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Ключ с префиксом «xi-api-key:» идёт в одноимённый заголовок, иначе — «Bearer x».
        if (apiKey != null && apiKey.startsWith("xi-api-key:")) {
            c.setRequestProperty("xi-api-key", apiKey.substring("xi-api-key:".length()));
        } else if (apiKey != null && !apiKey.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + apiKey);
        }
        OutputStream os = c.getOutputStream();
        os.write(text.getBytes("UTF-8"));
        os.close();
        // Status 400 or above throws before any file is written.
        if (c.getResponseCode() >= 400) throw new Exception("сервер голоса ответил " + c.getResponseCode());
        cacheDir.mkdirs();
        File out = new File(cacheDir, "say-" + id + ".audio");   // отдельный файл на каждый id
        InputStream in = c.getInputStream();
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[16384];
        int n;
        long total = 0;
        while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); total += n; }
        fos.close();
        in.close();
        // An empty body is never cached; the say file is returned instead.
        if (cached != null && total > 0) {
            File dir = cached.getParentFile();
            dir.mkdirs();
            if (out.renameTo(cached)) {
                File[] files = dir.listFiles();
                if (files != null && files.length > CACHE_MAX) {
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
                    });
                    // With 203 files, the three oldest are deleted. The file just renamed in keeps
                    // its fresh write time and sorts last.
                    for (int i = 0; i < files.length - CACHE_MAX; i++) files[i].delete();
                }
            } else {
                cached = out;   // не удалось положить в кэш — возвращаем свой файл
            }
        } else cached = out;
        return cached;
    }

}
