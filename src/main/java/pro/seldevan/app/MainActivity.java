/*
 * Hosts the app's interface in one full-screen WebView loaded from bundled assets, and connects it
 * to native features: file, camera and audio pickers, runtime permissions, screen modes and
 * incoming system intents. An incoming intent is turned into a single JSON record kept in pending.
 * The page either pulls that record through takePending or, if it has already loaded, receives it
 * as an "intent" event. Every message to the page goes through event, which posts a call to N.ev
 * on the main thread. The WebView file callback fileCb is held across onShowFileChooser, the
 * camera permission prompt and onActivityResult; it is answered with null when it is replaced or
 * cancelled, and cleared after delivery.
 */
package pro.seldevan.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

// Точка входа: одна Activity с полноэкранной WebView.
public class MainActivity extends Activity implements Net.Sink {
  /**
   * Set to null in onDestroy, which is why event and clearWebCache check it before use.
   */
  WebView web;
  /**
   * Pending answer for a page file input; passing null tells the WebView that nothing was picked.
   */
  private ValueCallback<Uri[]> fileCb;
  /**
   * Request codes that tell apart the results arriving in onActivityResult; SHOT_PERM is used only
   * with requestPermissions.
   */
  private static final int PICK_FILE = 7;
  private static final int PICK_SHOT = 8;
  private static final int SHOT_PERM = 9;
  private static final int PICK_AUDIO = 10;   // выбрать аудиофайл (аудио-транскрибация)
  /**
   * Id given by the page to pickAudio and echoed back in audio_picked or audio_error so the page
   * can match the reply; a second pick before the first returns overwrites it.
   */
  private String audioPickId = "";
  /**
   * Set only while a capture input waits for camera permission; onRequestPermissionsResult takes
   * the photo only if this is still true.
   */
  private boolean shotWait = false;
  FrameLayout root;
  static final String MIC = Manifest.permission.RECORD_AUDIO;

  Speech speech;
  Tts tts;
  Radio radio;
  /**
   * Written in handle for shared audio; volatile, so a read on another thread sees the latest Uri.
   */
  volatile Uri sharedAudio;   // файл из «Поделиться»
  /**
   * Becomes true in onPageFinished and is never reset; it gates resume/pause events and the
   * immediate delivery of new intents.
   */
  private volatile boolean pageReady;
  /**
   * Holds at most one record: each recognised intent replaces the previous one.
   */
  private JSONObject pending;          // интент, пришедший до загрузки страницы

  /**
   * Weak, so this static field never keeps a destroyed activity alive; poke uses it to reach the
   * current instance.
   */
  static WeakReference<MainActivity> live = new WeakReference<>(null);

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    live = new WeakReference<>(this);
    // Only the application context goes to the cleanup thread, so that thread does not hold the
    // activity.
    final Context app = getApplicationContext();        // уборка — в фоновом потоке
    new Thread(new Runnable() { public void run() { Update.cleanup(app); } }).start();
    Window w = getWindow();
    w.setStatusBarColor(Color.parseColor("#0B0B10"));     // тёмные системные бары
    w.setNavigationBarColor(Color.parseColor("#0B0B10"));
    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

    web = new WebView(this);
    web.setBackgroundColor(Color.parseColor("#0B0B10"));  // не мигать белым при загрузке
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setTextZoom(100);                 // не раздувать крупный шрифт системы
    // Remote debugging is switched on only when the installed app carries the debuggable flag.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug-сборка — отладка через chrome://inspect

    web.setWebChromeClient(new WebChromeClient() {
      // логи страницы — в logcat, тег Seldevan
      @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage m) {
        Log.i("Seldevan", m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
        // Returning true marks the message as handled.
        return true;
      }
      @Override public void onPermissionRequest(final PermissionRequest r) {
        runOnUiThread(new Runnable() { public void run() {   // ответ — на главном потоке
          // Grants only the requested resources whose runtime permission the app already holds; no
          // prompt is shown here. For example, a request for camera plus microphone with only the
          // microphone allowed grants audio alone, and with neither allowed it is denied.
          java.util.ArrayList<String> g = new java.util.ArrayList<String>();
          for (String res : r.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res) && has(Manifest.permission.CAMERA)) g.add(res);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res) && has(MIC)) g.add(res);
          }
          if (g.isEmpty()) r.deny(); else r.grant(g.toArray(new String[0]));
        }});
      }
      // <input type=file>: обычный выбор файла ИЛИ capture → сразу системная камера
      @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // An earlier chooser that was never answered gets null first, so it is not left waiting.
        if (fileCb != null) fileCb.onReceiveValue(null);
        fileCb = cb;
        if (p.isCaptureEnabled()) {                 // capture в разметке → снимаем напрямую
          if (has(Manifest.permission.CAMERA)) return shoot();
          shotWait = true;                          // разрешения ещё нет: спросить, снимок — после ответа
          requestPermissions(new String[]{ Manifest.permission.CAMERA }, SHOT_PERM);
          return true;
        }
        try {
          java.util.ArrayList<String> acc = new java.util.ArrayList<String>();
          for (String t0 : p.getAcceptTypes()) {
            String t = t0 == null ? "" : t0;
            for (String part : t.split(",")) if (part.trim().contains("/")) acc.add(part.trim());
          }
          Intent gc = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
          boolean onlyImg = acc.isEmpty() || (acc.size()==1 && acc.get(0).startsWith("image/"));
          gc.setType(acc.size()==1 ? acc.get(0) : (acc.isEmpty()? "image/*" : "*/*"));
          if (acc.size()>1) gc.putExtra(Intent.EXTRA_MIME_TYPES, acc.toArray(new String[0]));
          if (p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            gc.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          Intent chooser = Intent.createChooser(gc, onlyImg ? "Выберите фото" : "Фото или файл");
          startActivityForResult(chooser, PICK_FILE);
          return true;
        } catch (Throwable t) { fileCb = null; return false; }
      }
    });

    web.setWebViewClient(new WebViewClient() {
      // Only file: URLs stay inside the WebView; every other URL goes to Phone.openUrl, and
      // returning true stops the WebView from navigating.
      @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
        Uri uri = Uri.parse(u);
        if ("file".equals(uri.getScheme())) return false;
        Phone.openUrl(MainActivity.this, uri.toString());
        return true;
      }
      @Override public void onPageFinished(WebView v, String u) { pageReady = true; }
    });

    Speech.restoreBeeps(this);
    // The activity is passed twice, as context and as Net.Sink, so these objects can push events
    // to the page through event.
    speech = new Speech(this, this);
    tts = new Tts(this, this);
    radio = Radio.get(this, this);
    // Exposes the Bridge to page scripts as window.Seldevan.
    web.addJavascriptInterface(new Bridge(this), "Seldevan");

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#0B0B10"));
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
    Compat.edgeInsets(root);

    // The launch intent is handled before loading; pageReady is still false, so the page must
    // collect the record through takePending.
    handle(getIntent());
    web.loadUrl("file:///android_asset/www/index.html");
    Alarms.rescheduleAll(this);   // перепланировать будильники после старта
  }

  /**
   * Deleting the old file first means a cancelled or failed capture leaves an empty file, which
   * the PICK_SHOT branch rejects with its length check. The read/write grant flags and the
   * ClipData both carry ShotProvider.URI so the camera app may write into it. On failure the
   * waiting input gets null.
   */
  boolean shoot() {
   try {
    ShotProvider.file(this).delete();   // старый снимок стираем перед съёмкой
    Intent send = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    send.putExtra(MediaStore.EXTRA_OUTPUT, ShotProvider.URI);
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
      | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    send.setClipData(android.content.ClipData.newRawUri("", ShotProvider.URI));
    startActivityForResult(send, PICK_SHOT);
    return true;
    } catch (Throwable t) { if (fileCb != null) fileCb.onReceiveValue(null); fileCb = null; return false; }
  }

  // выбрать аудиофайл для транскрибации. Результат — JS-событие audio_picked или audio_error.
  void pickAudio(String id) {
    // A null id is stored as an empty string so the JSON replies always carry an id.
    audioPickId = id == null ? "" : id;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
    try { startActivityForResult(i, PICK_AUDIO); }
    catch (Throwable t) { try { event("audio_error", new JSONObject()
            .put("id", audioPickId).put("error", "на телефоне нет окна выбора файлов")); } catch (Exception e) {} }
  }

  @Override protected void onActivityResult(int req, int res, Intent d) {
    super.onActivityResult(req, res, d);
    if (req == PICK_AUDIO) {                           // выбор аудиофайла; копирование — не на главном потоке
      final String id = audioPickId;
      final Uri src = (res == RESULT_OK && d != null) ? d.getData() : null;
      // A cancelled pick or missing data is reported as audio_picked with cancel=true, not as an
      // error.
      if (src == null) { try { event("audio_picked", new JSONObject().put("id", id).put("cancel", true)); } catch (Exception e) {} }
      else new Thread(new Runnable() { public void run() {
        File tmp = null;
        try {
          // The characters / : * ? " < > | become spaces, and an empty result falls back to a
          // default .m4a name.
          String orig = AudioFile.name(MainActivity.this, src).replaceAll("[\\/:*?\"<>|]", " ").trim();
          if (orig.isEmpty()) orig = "Аудиофайл.m4a";
          tmp = new File(RecService.dir(MainActivity.this), orig);
          // Each attempt rebuilds the name from orig, inserting the counter before the extension:
          // "talk.m4a" gives "talk (2).m4a", then "talk (3).m4a", and "talk" gives "talk (2)".
          int n = 2;                                                    // занятое имя → «имя (2)», «имя (3)»…
          while (tmp.exists())
            tmp = new File(RecService.dir(MainActivity.this),
              orig.replaceFirst("(\\.[^.]+)?$", " (" + (n++) + ")$1"));
          // Copies in 64 KiB chunks while counting bytes. Once the total passes 200 MiB
          // (209,715,200 bytes) it throws, and the catch deletes the partial copy and sends
          // audio_error.
          long sz=0; try (InputStream in = getContentResolver().openInputStream(src);
                          java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] b = new byte[65536]; int l; // не больше 200 МБ
            while ((l = in.read(b)) > 0) { out.write(b, 0, l); sz += l; if (sz > 200L*1024*1024) throw new Exception("файл больше 200 МБ"); }
          }
          // The page receives the final name, which may carry a counter, plus the absolute path
          // and the byte count.
          event("audio_picked", new JSONObject().put("id", id)
            .put("path", tmp.getPath()).put("name", tmp.getName()).put("size", sz));
        } catch (Throwable t) {
          if (tmp != null) tmp.delete();        // недописанную копию не оставляем
          try { event("audio_error", new JSONObject().put("id", id)
            .put("error", "файл не прочитался: " + t.getMessage())); } catch (Exception e) {}
        }
      }}, "audio-pick").start();
    }
    // A multi-select result uses ClipData and keeps only the first four items, so six picked files
    // deliver four. Otherwise the single data Uri is used, or else a ringtone-picker Uri. A cancel
    // delivers null.
    if (req == PICK_FILE && fileCb != null) {
      Uri[] out = null;
      if (res == RESULT_OK && d != null) {
        if (d.getClipData() != null && d.getClipData().getItemCount() > 0)
          out = new Uri[Math.min(4, d.getClipData().getItemCount())];   // не больше 4 файлов
        if (out != null) for (int i=0;i<out.length;i++) out[i] = d.getClipData().getItemAt(i).getUri();
        else if (d.getData() != null) out = new Uri[]{ d.getData() };
        else { Uri ct = d.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI); if (ct != null) out = new Uri[]{ ct }; }
      }
      fileCb.onReceiveValue(out); fileCb = null;
    }
    // снимок камеры принимаем, только если файл непустой
    if (req == PICK_SHOT && fileCb != null) {
      File f = ShotProvider.file(this);
      // The page gets the fixed ShotProvider.URI, not anything from the camera's result intent.
      fileCb.onReceiveValue(res == RESULT_OK && f.length() > 0 ? new Uri[]{ ShotProvider.URI } : null);
      fileCb = null;
    }
    if (req == SafeKey.REQ) SafeKey.onResult(this, res == RESULT_OK);
    // save is true only when the result is OK and its "save" extra is true.
    if (req == 7311) try { event("htmlview", new JSONObject()
      .put("save", res == RESULT_OK && d != null && d.getBooleanExtra("save", false))); } catch (Exception e) {}
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent.
    setIntent(intent);
    // Under the same lock as takePending, so a record the page takes meanwhile is neither lost nor
    // sent twice.
    synchronized (this) {
      handle(intent);                       // запись уйдёт в pending — не потеряется
      // If the page is already loaded, the fresh record is sent right away and cleared; otherwise
      // it waits for takePending.
      if (pageReady && pending != null) { JSONObject p = pending; pending = null; event("intent", p); }
    }
  }

  // Внешние интенты складываются в pending: страница заберёт их через takePending()
  // или получит событием intent, если уже загружена.
  private void handle(Intent intent) {
    // The branch order matters. Shared images are checked before shared audio, and both before the
    // generic ACTION_SEND text case. An unrecognised intent leaves the previous pending record
    // untouched.
    if (intent == null) return;
    try {
      String a = intent.getAction();
      if ("pro.seldevan.TYPE".equals(a)) pending = new JSONObject().put("action", "type");
      else if ("pro.seldevan.CAPTURE".equals(a)) pending = new JSONObject().put("action", "capture");
      else if ("pro.seldevan.NOTE".equals(a)) pending = new JSONObject().put("action", "note").put("id", intent.getStringExtra("note"));
      else if ("pro.seldevan.CLOSE".equals(a)) pending = new JSONObject().put("action", "close");
      else if ("pro.seldevan.WORK".equals(a)) pending = new JSONObject().put("action", "work");
      else if ("pro.seldevan.NEWS".equals(a)) pending = new JSONObject().put("action", "news");
      else if ("pro.seldevan.CLOSE_CALL".equals(a)) {
        // Besides queuing the record, this action cancels the ring at once, before the page sees
        // anything.
        CloseLive.cancelRing(this);
        pending = new JSONObject().put("action", "close_call")
          .put("pid", intent.getStringExtra("pid")).put("answer", intent.getBooleanExtra("answer", false));
      }
      else if (Intent.ACTION_ASSIST.equals(a) || Intent.ACTION_VOICE_COMMAND.equals(a)
               || "pro.seldevan.LISTEN".equals(a)) pending = new JSONObject().put("action", "listen");
      // ссылка seldevan:// или импорт из content-URI
      else if (Intent.ACTION_VIEW.equals(a) && intent.getData() != null) {
        Uri u = intent.getData();
        // seldevan: links are forwarded as a URL string, while a content: Uri is read fully as text
        // for import.
        if ("seldevan".equals(u.getScheme())) pending = new JSONObject().put("action", "link").put("url", u.toString());
        else if ("content".equals(u.getScheme()))
          pending = new JSONObject().put("action", "import").put("text", read(u));
      }
      // картинки из «Поделиться» → data-URL, не больше 4, лишние отрезаем
      else if ((Intent.ACTION_SEND.equals(a) || Intent.ACTION_SEND_MULTIPLE.equals(a))
               && String.valueOf(intent.getType()).startsWith("image/")) {
        java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(a)) {
          java.util.ArrayList<Uri> m = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
          if (m != null) uris.addAll(m);
        } else { Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM); if (u != null) uris.add(u); }
        org.json.JSONArray ims = new org.json.JSONArray();
        // The limit of four counts only images that converted; unreadable ones are skipped, so
        // among six shared images where the second fails, the first, third, fourth and fifth are
        // kept.
        for (Uri u : uris) { if (ims.length() >= 4) break; String d = image(u); if (!d.isEmpty()) ims.put(d); }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // If no image converted, pending stays as it was.
        if (ims.length() > 0) pending = new JSONObject().put("action", "images").put("images", ims)
          .put("text", text == null ? "" : text);
      }
      // аудио из «Поделиться»: сам файл запоминается в sharedAudio
      else if (Intent.ACTION_SEND.equals(a) && String.valueOf(intent.getType()).startsWith("audio/")) {
        Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the display name goes to the page; the Uri itself stays in sharedAudio.
        if (u != null) { sharedAudio = u; pending = new JSONObject().put("action", "audio").put("name", AudioFile.name(this, u)); }
      }
      else if (Intent.ACTION_SEND.equals(a)) {
        Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String t = intent.getStringExtra(Intent.EXTRA_TEXT);
        // An attachment whose text starts with "{" replaces EXTRA_TEXT. Text starting with "{"
        // becomes an import and any other text becomes a say action, so a shared "hello" gives say
        // and "{...}" gives import.
        if (u != null) {                   // JSON из вложения важнее текста
          String f = read(u);
          if (f.trim().startsWith("{")) t = f;
        }
        if (t != null && t.trim().startsWith("{")) pending = new JSONObject().put("action", "import").put("text", t);
        else if (t != null) pending = new JSONObject().put("action", "say").put("text", t);
      }
    } catch (Throwable t) { /* интент не наш — молча игнорируем */ }
  }

  // Картинка → JPEG data-URL, длинная сторона не больше 1600 px. Поток открывается дважды:
  // сначала только размеры, потом декодирование с уменьшением.
  private String image(Uri u) {
    try {
      android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      try (InputStream in = getContentResolver().openInputStream(u)) { android.graphics.BitmapFactory.decodeStream(in, null, o); }
      // Doubles the power-of-two sample size while the halved side still reaches 1600. A 5000 px
      // side gives samp 2, since 5000/2 = 2500 ≥ 1600 but 5000/4 = 1250 < 1600. The decoded bitmap
      // is therefore at least 1600 px on its long side and needs only one exact downscale.
      int side = Math.max(o.outWidth, o.outHeight), samp = 1;
      while (side / (samp * 2) >= 1600) samp *= 2;
      o = new android.graphics.BitmapFactory.Options(); o.inSampleSize = samp;
      android.graphics.Bitmap bmp;
      try (InputStream in = getContentResolver().openInputStream(u)) { bmp = android.graphics.BitmapFactory.decodeStream(in, null, o); }
      if (bmp == null) return "";
      int big = Math.max(bmp.getWidth(), bmp.getHeight());
      // Keeps the aspect ratio: 2500×1875 gives k = 0.64 and becomes 1600×1200.
      if (big > 1600) { float k = 1600f / big; bmp = android.graphics.Bitmap.createScaledBitmap(bmp,
        Math.round(bmp.getWidth()*k), Math.round(bmp.getHeight()*k), true); }
      ByteArrayOutputStream jpg = new ByteArrayOutputStream();
      bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, jpg);
      // NO_WRAP keeps the base64 on one line, as a data URL requires.
      return "data:image/jpeg;base64," + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
    } catch (Throwable t) { return ""; }     // не картинка или нет доступа
  }

  // content-URI → строка
  private String read(Uri u) {
    try { InputStream in = getContentResolver().openInputStream(u);
      // Any failure yields an empty string, which handle treats as plain text rather than JSON.
      return in == null ? "" : Net.readAll(in); } catch (Throwable t) { return ""; }
  }

  // Забрать то, что пришло до загрузки страницы
  synchronized String takePending() {
    // Clearing on read means a record reaches the page through this call once; an empty string
    // means nothing is waiting.
    JSONObject p = pending; pending = null;
    return p == null ? "" : p.toString();
  }

  // Сброс кэша WebView
  void clearWebCache() { if (web != null) web.clearCache(true); }

  // Событие в JS: вызывать можно из любого потока, исполняется на главном.
  @Override public void event(final String type, final JSONObject payload) {
    // Adds "type" to the caller's own payload object.
    try { payload.put("type", type); } catch (Exception e) {}
    // The payload is serialised and then quoted again, so N.ev receives a JSON string, not an
    // object. For example, event("perm", {"name":"x"}) runs
    // window.N&&N.ev("{\"name\":\"x\",\"type\":\"perm\"}"). The window.N guard avoids script
    // errors before the page script has loaded.
    final String js = "window.N&&N.ev(" + JSONObject.quote(payload.toString()) + ")";
    runOnUiThread(new Runnable() { public void run() {
      if (web != null) web.evaluateJavascript(js, null);
    }});
  }

  // ── запрос разрешения из веб-слоя ──
  void askPermission(String perm) {
    // An already granted permission is confirmed at once without a prompt; fine location also asks
    // for coarse location.
    if (has(perm)) { try { event("perm", new JSONObject().put("name", perm).put("granted", true)); } catch (Exception e) {} return; }
    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perm))
      requestPermissions(new String[]{ perm, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
    else requestPermissions(new String[]{ perm }, 1);
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    // After the capture branch the loop below still runs, so the camera result is also reported to
    // the page as a perm event.
    if (code == SHOT_PERM && shotWait) {            // capture ждал разрешения: сразу снимаем
      shotWait = false;
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) shoot();
      else { if (fileCb != null) { fileCb.onReceiveValue(null); } fileCb = null; }
    }
    // Sends one perm event per requested permission; a missing result slot counts as not granted.
    for (int i = 0; i < perms.length; i++)
      try { event("perm", new JSONObject().put("name", perms[i]).put("granted",
        results.length > i && results[i] == PackageManager.PERMISSION_GRANTED)); } catch (Exception e) {}
  }
  boolean has(String perm) {
    // Below API 33 notifications need no runtime permission, so they are reported as held.
    if (Manifest.permission.POST_NOTIFICATIONS.equals(perm) && Build.VERSION.SDK_INT < 33) return true; // до Android 13 не требуется
    return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }

  // «Назад»: сначала страница; если она не обработала — свернуть задачу.
  @Override public void onBackPressed() {
    web.evaluateJavascript("window.N&&N.back&&N.back()", new ValueCallback<String>() {
      // The callback receives the script result JSON-encoded; only the literal true keeps the app
      // in front. false, a missing N.back, or undefined (which arrives as null) sends the task to
      // the background without finishing the activity.
      public void onReceiveValue(String v) { if (!"true".equals(v)) moveTaskToBack(true); }
    });
  }

  /**
   * CloseLive.visible tracks whether the activity is in the foreground; Stall is started here and
   * stopped in onPause, and page events are sent only once the page has loaded.
   */
  @Override protected void onResume() { super.onResume(); CloseLive.visible = true;
    AlarmReceiver.reopen(this);
    if (pageReady) event("resume", new JSONObject()); Stall.start(this); }
  @Override protected void onPause()  { super.onPause();  CloseLive.visible = false; Stall.stop();
    if (pageReady) event("pause", new JSONObject()); }

  // событие в живую Activity, если она есть
  static void poke(String type) {
    // Does nothing when no live activity is registered.
    MainActivity a = live.get(); if (a != null) a.event(type, new JSONObject());
  }
  @Override protected void onDestroy() {
    // Clears live only if it still points here, since a newer instance may already have registered
    // itself.
    if (live.get() == this) live.clear();   // мёртвую Activity не держим
    if (speech != null) { speech.cancel(); speech.release(); }
    if (tts != null) tts.shutdown();
    // радио гасим, только когда активити закрывается насовсем
    if (radio != null && isFinishing()) radio.stop();
    // Nulling web makes later event and clearWebCache calls skip the destroyed view.
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  // ── полноэкранный режим ──
  void immersive(final boolean full) {
    runOnUiThread(new Runnable() { public void run() {
      // With full set, status and navigation bars are hidden in sticky immersive mode while the
      // layout stays stable; 0 clears every one of these flags and shows the bars again.
      getWindow().getDecorView().setSystemUiVisibility(full
        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        : 0);
    }});
  }
  // не гасить экран, пока флаг включён
  void keepScreen(final boolean on) {
    runOnUiThread(new Runnable() { public void run() {
      if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }});
  }

  static boolean atLeast(int sdk) {
    return Build.VERSION.SDK_INT >= sdk;
  }

  static void hide(View v) {
    v.setVisibility(View.GONE);
  }
}
