/*
 * Stand-in for the servers the app talks to, on 127.0.0.1 (run: java stubs/Servers.java [port],
 * default 8765). It is not the real service; it does the same work in its plainest form:
 *   POST /stt                   multipart WAV (+ model, language) -> {"text"} telling the length
 *                               and loudness of the sound; errors {"error":{"message"}}
 *   POST /voice                 text -> a WAV tone, its length and pitch taken from the text
 *   /dwrapp/bridge?p=...        the sync bridge, one store per Bearer token (401 without one):
 *       POST /close/send        stores the posted payload as an item; kind "news" becomes the news
 *       GET  /close/inbox       items after ?after=
 *       GET  /close/wait        the same, waiting up to 20 s for one unless now=1; also last, chan, news
 *       POST /sync              stores each of "changes" under a new revision
 *       GET  /sync/peek         the latest change per id after ?since=, with sid and rev
 *   GET  /dwrapp/relay/chan/wait?t=&s=   waits up to 20 s for a send to the channel t after stamp s
 *   GET  /radio                 an endless generated WAV stream
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Servers {
    static final int RATE = 8000;

    /** What one token has stored. */
    static final class Store {
        final List<String[]> items = new ArrayList<>();     // {id, json}
        String news = "null";
        final LinkedHashMap<String, String[]> changes = new LinkedHashMap<>();  // id -> {rev, json}
        long rev = 0;
    }

    static final Map<String, Store> STORES = new HashMap<>();
    static final Map<String, Long> CHANNELS = new HashMap<>();   // topic -> sends so far
    static long seq = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/stt", Servers::stt);
        s.createContext("/voice", Servers::voice);
        s.createContext("/dwrapp/relay/chan/wait", Servers::relay);
        s.createContext("/dwrapp/bridge", Servers::bridge);
        s.createContext("/radio", Servers::radio);
        s.start();
        System.out.println("stubs on http://127.0.0.1:" + port);
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    static void json(HttpExchange x, int code, String body) throws IOException {
        reply(x, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> m = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                  i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte d : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", d));
        return b.toString();
    }

    // ── STT: length and loudness of the uploaded WAV ──
    static void stt(HttpExchange x) throws IOException {
        byte[] body = body(x);
        int at = indexOf(body, "RIFF".getBytes(StandardCharsets.US_ASCII));
        if (at < 0 || body.length < at + 44) { json(x, 400, "{\"error\":{\"message\":\"no WAV file in the upload\"}}"); return; }
        ByteBuffer h = ByteBuffer.wrap(body, at, 44).order(ByteOrder.LITTLE_ENDIAN);
        int rate = h.getInt(at + 24), dataLen = h.getInt(at + 40);
        int n = Math.max(0, Math.min(dataLen, body.length - at - 44) / 2);
        double sq = 0;
        ByteBuffer d = ByteBuffer.wrap(body, at + 44, n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) { short v = d.getShort(); sq += (double) v * v; }
        long rms = n == 0 ? 0 : Math.round(Math.sqrt(sq / n));
        String text = String.format(java.util.Locale.ROOT, "%.1f seconds, loudness %d", n / (double) Math.max(1, rate), rms);
        json(x, 200, "{\"text\":" + q(text) + "}");
    }

    /** The request body, un-gzipped when it was sent with Content-Encoding: gzip. */
    static byte[] body(HttpExchange x) throws IOException {
        boolean gz = "gzip".equalsIgnoreCase(String.valueOf(x.getRequestHeaders().getFirst("Content-Encoding")).trim());
        return (gz ? new java.util.zip.GZIPInputStream(x.getRequestBody()) : x.getRequestBody()).readAllBytes();
    }

    static int indexOf(byte[] a, byte[] p) {
        outer: for (int i = 0; i + p.length <= a.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ── voice: a tone whose length follows the text ──
    static void voice(HttpExchange x) throws IOException {
        String text = new String(body(x), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) { json(x, 400, "{\"error\":{\"message\":\"empty text\"}}"); return; }
        int n = Math.min(RATE * 5, text.length() * RATE / 16);
        double hz = 220 + Math.abs(text.hashCode() % 440);
        short[] pcm = new short[n];
        for (int i = 0; i < n; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE));
        reply(x, 200, "audio/wav", wav(pcm, n));
    }

    static byte[] wav(short[] pcm, int n) {
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort(pcm[i]);
        return b.array();
    }

    // ── radio: an endless WAV stream ──
    static void radio(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, 0);
        try (OutputStream o = x.getResponseBody()) {
            short[] pcm = new short[RATE];
            byte[] head = wav(pcm, 0);
            ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
            o.write(head);
            for (long t = 0; ; t += RATE) {
                for (int i = 0; i < RATE; i++) pcm[i] = (short) (6000 * Math.sin(2 * Math.PI * (330 + 110 * ((t / RATE) % 3)) * (t + i) / RATE));
                byte[] sec = wav(pcm, RATE);
                o.write(sec, 44, sec.length - 44);
                o.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) { /* listener left */ }
    }

    // ── relay channel ──
    static void relay(HttpExchange x) throws IOException {
        Map<String, String> qs = query(x);
        String t = qs.getOrDefault("t", "");
        if (!t.matches("[0-9a-f]{40}")) { json(x, 200, "{\"ok\":false}"); return; }
        long s = qs.getOrDefault("s", "").matches("\\d+") ? Long.parseLong(qs.get("s")) : -1;
        long end = System.currentTimeMillis() + 20000, now;
        synchronized (Servers.class) {
            now = CHANNELS.getOrDefault(t, 0L);
            while (s >= 0 && now <= s && System.currentTimeMillis() < end) {
                try { Servers.class.wait(Math.max(1, end - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
                now = CHANNELS.getOrDefault(t, 0L);
            }
        }
        json(x, 200, "{\"ok\":true,\"s\":\"" + now + "\",\"wake\":" + (s >= 0 && now > s) + "}");
    }

    // ── sync bridge ──
    static void bridge(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) { json(x, 401, "{\"error\":{\"message\":\"no token\"}}"); return; }
        Map<String, String> qs = query(x);
        String p = qs.getOrDefault("p", "");
        String body = new String(body(x), StandardCharsets.UTF_8);
        try {
            String topic = sha1(token);
            Store st;
            synchronized (Servers.class) { st = STORES.computeIfAbsent(token, k -> new Store()); }
            if ("/close/send".equals(p)) {
                String item = body.trim();
                if (!item.startsWith("{")) { json(x, 400, "{\"error\":{\"message\":\"not a JSON object\"}}"); return; }
                long id;
                synchronized (Servers.class) {
                    id = ++seq;
                    String obj = "{\"id\":" + id + ",\"ts\":" + System.currentTimeMillis() / 1000
                        + (item.length() > 2 ? "," + item.substring(1) : "}");
                    if (item.matches("(?s).*\"kind\"\\s*:\\s*\"news\".*")) st.news = obj;
                    else st.items.add(new String[]{String.valueOf(id), obj});
                    CHANNELS.merge(topic, 1L, Long::sum);
                    Servers.class.notifyAll();
                }
                json(x, 200, "{\"ok\":true,\"id\":" + id + "}");
            } else if ("/close/inbox".equals(p) || "/close/wait".equals(p)) {
                long after = Long.parseLong(qs.getOrDefault("after", "").isEmpty() ? "0" : qs.get("after"));
                boolean wait = "/close/wait".equals(p) && !"1".equals(qs.get("now"));
                long end = System.currentTimeMillis() + 20000;
                StringBuilder items = new StringBuilder();
                long last = after;
                String news;
                synchronized (Servers.class) {
                    while (true) {
                        for (String[] it : st.items) if (Long.parseLong(it[0]) > after) {
                            items.append(items.length() > 0 ? "," : "").append(it[1]);
                            last = Math.max(last, Long.parseLong(it[0]));
                        }
                        if (items.length() > 0 || !wait || System.currentTimeMillis() >= end) break;
                        try { Servers.class.wait(Math.max(1, end - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
                    }
                    news = st.news;
                }
                json(x, 200, "{\"items\":[" + items + "],\"last\":" + last + ",\"chan\":\"" + topic + "\",\"news\":" + news + "}");
            } else if ("/sync".equals(p)) {
                List<String> ch = objects(body, "changes");
                long rev;
                synchronized (Servers.class) {
                    for (String c : ch) {
                        String id = field(c, "id");
                        if (id.isEmpty()) continue;
                        st.changes.remove(id);
                        st.changes.put(id, new String[]{String.valueOf(++st.rev), c});
                    }
                    rev = st.rev;
                }
                json(x, 200, "{\"ok\":true,\"rev\":" + rev + "}");
            } else if ("/sync/peek".equals(p)) {
                long since = Long.parseLong(qs.getOrDefault("since", "0").isEmpty() ? "0" : qs.get("since"));
                StringBuilder items = new StringBuilder();
                long rev;
                synchronized (Servers.class) {
                    for (String[] c : st.changes.values()) if (Long.parseLong(c[0]) > since)
                        items.append(items.length() > 0 ? "," : "").append(c[1]);
                    rev = st.rev;
                }
                json(x, 200, "{\"sid\":\"" + topic.substring(0, 12) + "\",\"rev\":" + rev + ",\"items\":[" + items + "]}");
            } else json(x, 404, "{\"error\":{\"message\":\"unknown path " + q(p).replace("\"", "") + "\"}}");
        } catch (Exception e) {
            json(x, 400, "{\"error\":{\"message\":" + q(String.valueOf(e.getMessage())) + "}}");
        }
    }

    /** The top-level objects of the array under key, as text. */
    static List<String> objects(String json, String key) {
        List<String> out = new ArrayList<>();
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return out;
        i = json.indexOf('[', i);
        int depth = 0, start = -1;
        boolean str = false;
        for (; i >= 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (str) { if (c == '\\') i++; else if (c == '"') str = false; continue; }
            if (c == '"') str = true;
            else if (c == '{') { if (depth++ == 0) start = i; }
            else if (c == '}') { if (--depth == 0) out.add(json.substring(start, i + 1)); }
            else if (c == ']' && depth == 0) break;
        }
        return out;
    }

    /** A top-level string field of a JSON object. */
    static String field(String obj, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\{(?:[^{}]|\\{[^{}]*\\})*?\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(obj);
        return m.find() ? m.group(1) : "";
    }
}
