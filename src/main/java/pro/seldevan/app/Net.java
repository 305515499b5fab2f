/*
 * Runs HTTP requests through NetProxy, one background thread each, and reports results to a Sink
 * as events. A normal request sends the whole body in http_done. Streaming mode sends batches of
 * lines in http_chunk, then an http_done with an empty body, and failures arrive as http_error.
 * RUNNING maps each request id to its live connection so abort can disconnect it from another
 * thread. Removing the id also cancels the single retry that a dropped connection would otherwise
 * get. postMultipart is a separate blocking upload that returns the response body or throws.
 */
package pro.seldevan.app;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Фоновые HTTP-запросы через NetProxy с отдачей ответа событиями:
 * целиком (http_done) или потоком по строкам (http_chunk), ошибки — http_error.
 */
public final class Net {
  private Net() {}

  public interface Sink { void event(String name, JSONObject data); }

  // открытые соединения по id запроса — чтобы abort() мог их оборвать
  private static final ConcurrentHashMap<String, HttpURLConnection> RUNNING = new ConcurrentHashMap<>();

  /**
   * Returns at once, and every outcome arrives through sink on a thread named "http-" plus the id.
   * At most two attempts are made: the first through NetProxy.open, the retry either the same way
   * or through NetProxy.openDirect.
   */
  public static void request(final String id, final String method, final String url,
      final String headersJson, final String body, final boolean stream,
      final int timeoutMs, final Sink sink) {
    new Thread(() -> {
      HttpURLConnection conn = null;
      int attempt = 0;
      boolean responded = false;
      boolean direct = false;
      Throwable lastErr = null;
      while (true) {
        try {
          conn = (HttpURLConnection) (direct ? NetProxy.openDirect(new URL(url)) : NetProxy.open(new URL(url)));
          // Retries send Connection: close so that connection is not kept alive for reuse.
          if (attempt > 0) conn.setRequestProperty("Connection", "close");
          RUNNING.put(id, conn);
          conn.setRequestMethod(method == null || method.isEmpty() ? "GET" : method);
          conn.setConnectTimeout(15000);
          // таймаут чтения по умолчанию — две минуты
          conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : 120000);
          conn.setRequestProperty("User-Agent", "Seldevan-Android/" + BuildInfo.VERSION);
          boolean gzipBody = false;
          if (headersJson != null && !headersJson.isEmpty()) {
            JSONObject h = new JSONObject(headersJson);
            for (java.util.Iterator<String> it = h.keys(); it.hasNext();) {
              String k = it.next();
              String v = h.getString(k);
              conn.setRequestProperty(k, v);
              // Only a Content-Encoding header equal to gzip, in any letter case, makes the body
              // be compressed here.
              if ("content-encoding".equalsIgnoreCase(k) && "gzip".equalsIgnoreCase(v.trim())) gzipBody = true;
            }
          }
          if (body != null && !body.isEmpty()) {
            conn.setDoOutput(true);
            byte[] raw = body.getBytes("UTF-8");
            byte[] out = raw;
            // Content-Length считаем от посланного (сжатого) тела, а не от исходника
            if (gzipBody) {
              ByteArrayOutputStream bo = new ByteArrayOutputStream(raw.length / 3 + 64);
              GZIPOutputStream z = new GZIPOutputStream(bo);
              z.write(raw);
              z.close();
              out = bo.toByteArray();
            }
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();
          }
          int status = conn.getResponseCode();
          // From here on a failure is never retried, since the server has already answered.
          responded = true;
          if (direct) {
            NetProxy.directOk(new URL(url));
          }
          // Error statuses read the error stream, which can be null.
          InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
          if (stream && status < 400 && in != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            StringBuilder buf = new StringBuilder();
            long last = System.currentTimeMillis();
            // Lines lose their original terminators and are rejoined with '\n'. A batch goes out
            // once more than 40 ms have passed since the last one or it exceeds 4000 characters,
            // checked only when a line arrives.
            while ((line = br.readLine()) != null) {
              buf.append(line).append('\n');
              long now = System.currentTimeMillis();
              // отдаём накопленное, если прошло больше 40 мс или набралось больше 4000 символов
              if (now - last > 40 || buf.length() > 4000) {
                sink.event("http_chunk", new JSONObject().put("id", id).put("text", buf.toString()));
                buf.setLength(0);
                last = now;
              }
            }
            // Flushes the tail so text read after the last batch is not lost.
            if (buf.length() > 0) {
              sink.event("http_chunk", new JSONObject().put("id", id).put("text", buf.toString()));
            }
            // In streaming mode the body already went out in chunks, so it is empty here and no
            // url is sent.
            sink.event("http_done", new JSONObject().put("id", id).put("status", status).put("body", "")
                .put("pre", pre(conn)));
          } else {
            // Error statuses and non-streaming requests buffer the whole body; url is the URL the
            // connection ended at.
            String resp = in == null ? "" : readAll(in);
            sink.event("http_done", new JSONObject().put("id", id).put("status", status).put("body", resp)
                .put("url", conn.getURL().toString()).put("pre", pre(conn)));
          }
          break;
        } catch (Throwable e) {
          // String.valueOf turns a null message into "null", so the contains checks below never
          // throw.
          String msg = String.valueOf(e.getMessage());
          boolean viaProxy;
          try { viaProxy = NetProxy.viaAnyProxy(new URL(url)); } catch (Throwable t) { viaProxy = false; }
          // один повтор при обрыве соединения до получения ответа;
          // если шли через прокси или прокси дал сбой — повтор идёт напрямую
          if (attempt < 1 && !responded && RUNNING.containsKey(id)
              && e instanceof IOException
              && (msg.contains("unexpected end of stream")
              || msg.contains("Connection reset")
              || msg.contains("closed")
              || NetProxy.proxyFail(e)
              || (viaProxy && !(e instanceof SocketTimeoutException)))) {
            // A plain connection drop that did not involve a proxy is retried the same way;
            // anything proxy related is retried directly.
            if (!viaProxy && !NetProxy.proxyFail(e)) {
              direct = false;
            } else {
              direct = true;
            }
            try { conn.disconnect(); } catch (Throwable ignore) {}
            try { Thread.sleep(700); } catch (InterruptedException ignore) {}
            // An abort during the pause has removed the id, so the failure is reported below.
            if (RUNNING.containsKey(id)) {
              attempt++;
              lastErr = e;
              continue;
            }
          }
          // после неудачного прямого повтора сообщаем об исходном сбое прокси
          Throwable report = direct && lastErr != null && NetProxy.proxyFail(lastErr) ? lastErr : e;
          // The inner try keeps an exception from the sink or from building the JSON from escaping
          // the thread.
          try {
            sink.event("http_error", new JSONObject().put("id", id)
                .put("error", String.valueOf(report.getMessage() != null ? report.getMessage() : report)));
          } catch (Throwable ignore) {}
          break;
        } finally {
          // Runs on every pass, including the one that continues to a retry.
          if (conn != null) conn.disconnect();
        }
      }
      RUNNING.remove(id);
    }, "http-" + id).start();
  }

  /**
   * With the id gone, a failure caused by this disconnect is reported instead of retried. Unknown
   * or finished ids do nothing.
   */
  public static void abort(String id) {
    HttpURLConnection c = RUNNING.remove(id);
    if (c != null) {
      try { c.disconnect(); } catch (Throwable ignore) {}
    }
  }

  /**
   * Reads to the end, closes the stream and decodes the bytes as UTF-8; null gives an empty
   * string.
   */
  public static String readAll(InputStream in) throws IOException {
    if (in == null) return "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[16384];
    int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    in.close();
    return bo.toString("UTF-8");
  }

  /** Сводка заголовков X-Seldevan-Pre*: "тег|pre|pre2" или пустая строка, если их нет. */
  private static String pre(HttpURLConnection conn) {
    String on = conn.getHeaderField("X-Seldevan-Pre-On");
    String pre = conn.getHeaderField("X-Seldevan-Pre");
    String pre2 = conn.getHeaderField("X-Seldevan-Pre2");
    // Example: X-Seldevan-Pre-On "3" with only X-Seldevan-Pre2 " x " gives "on2||x"; a "1" gives tag
    // "on", and a missing On header with Pre present gives an empty tag.
    if (on == null && pre == null && pre2 == null) return "";
    // "on2" — значение начинается с цифры 2–9 или с числа от 10
    String onTag = on == null ? "" : on.trim().matches("[2-9].*|\\d{2,}.*") ? "on2" : "on";
    return onTag + "|" + (pre == null ? "" : pre) + "|" + (pre2 == null ? "" : pre2.trim());
  }

  /** multipart POST с файлом и полями формы. Возвращает тело ответа. */
  public static String postMultipart(
      String urlStr, String token,
      byte[] fileBytes, String fileName, String fileMime,
      JSONObject fields) throws Exception {
    String boundary = "----seldevan" + System.nanoTime();
    HttpURLConnection conn = (HttpURLConnection) NetProxy.open(new URL(urlStr));
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    if (token != null && !token.isEmpty()) {
      conn.setRequestProperty("Authorization", "Bearer " + token);
    }
    // The whole body is built in memory first: each form field, then the file part, then the
    // closing boundary.
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    for (java.util.Iterator<String> it = fields.keys(); it.hasNext();) {
      String k = it.next();
      bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
          + k + "\"\r\n\r\n" + fields.getString(k) + "\r\n").getBytes("UTF-8"));
    }
    bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
        + fileName + "\"\r\nContent-Type: " + fileMime + "\r\n\r\n").getBytes("UTF-8"));
    bo.write(fileBytes);
    bo.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
    byte[] out = bo.toByteArray();
    // точная длина тела вместо chunked
    conn.setFixedLengthStreamingMode(out.length);
    OutputStream os = conn.getOutputStream();
    os.write(out);
    os.close();
    int status = conn.getResponseCode();
    // Reading the error stream on 4xx/5xx lets the server's JSON error message go into the
    // exception.
    String resp = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
    conn.disconnect();
    if (status >= 400) {
      String jerr = "";
      // A body that is not JSON or has no error.message leaves the text empty, so only the status
      // is reported.
      try { jerr = new JSONObject(resp).getJSONObject("error").optString("message", ""); }
      catch (Exception ignore) {}
      // Example: status 400 with {"error":{"message":"bad audio"}} throws "сервер распознавания
      // ответил 400: bad audio"; longer messages are cut to 200 characters.
      throw new Exception("сервер распознавания ответил " + status
          + (jerr.isEmpty() ? "" : ": " + (jerr.length() > 200 ? jerr.substring(0, 200) : jerr)));
    }
    return resp;
  }
}
