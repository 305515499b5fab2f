/*
 * Keeps a foreground service running with one worker thread that long-polls the cloud's
 * /close/wait endpoint and turns the returned items into message, task, call and news
 * notifications. apply starts or stops the service from the prefs. onStartCommand posts the
 * ongoing notification and starts the thread, and work then alternates between onRelay and once.
 * When once receives a 40-character hex topic, work waits on the relay channel first and runs a
 * full poll only when the relay asks for one or the FULL_MS safety interval has passed. The worker
 * thread owns the channel fields, the cursor advanced in prefs after each poll, and the empty
 * flag. The Decline button comes back through onStartCommand as ACT_DECLINE.
 */
package pro.seldevan.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// Постоянная фоновая связь с близкими.
// Сервис держит долгий опрос /close/wait и канал /relay/chan и шлёт
// уведомления о сообщениях, заданиях и новостях, а о голосовых/видеозвонках бьёт
// в полный экран через канал звонков. Работает и когда приложение закрыто.
//
// Токен берётся из prefs («close_watch»). При 401/403 сервис ждёт минуту и пробует снова.
// Сбой канала ведёт к откату с нарастанием и не валит опрос сообщений, а на
// погашенном экране без событий опрос делает тихую паузу (QUIET_MS).
public class CloseLive extends Service {
  /**
   * Channel id of the low-importance ongoing notification; channels creates it on every start.
   */
  static final String CH_LIVE = "close_live";
  /**
   * Channel id for incoming calls; on API 26+ the ringtone and vibration come from this channel,
   * not from the notification.
   */
  static final String CH_CALL = "close_call";
  // Тихая пауза опроса сообщений, когда экран погашен и последний опрос был пуст.
  static final long QUIET_MS = 15000L;
  // Страховочный полный опрос /close/wait, пока канал жив и не просит разбудить.
  static final long FULL_MS = 300000L;
  // Постоянное тихое уведомление «Seldevan на связи» — нужно для сервиса переднего плана.
  static final int NOTE = 7301;
  // Входящий звонок: full-screen-интент, звук и вибрация на канале звонков.
  static final int RING_NOTE = 7302;
  // Отдельное уведомление о новости.
  static final int NEWS_NOTE = 7303;
  /**
   * Action that the Decline button's PendingIntent sends back to this service; onStartCommand
   * handles it before any foreground setup.
   */
  static final String ACT_DECLINE = "pro.seldevan.CLOSE_DECLINE";
  // Приложение на экране — уведомления не нужны.
  static volatile boolean visible = false;
  /**
   * Static handle of the worker; work keeps looping only while this still points at its own
   * thread, so clearing or replacing it makes the old thread exit at its next check.
   */
  private static volatile Thread loop;
  /**
   * Written by once and read by work to decide on the quiet pause; true also when the response had
   * no items array at all.
   */
  private volatile boolean empty; // последний опрос не принёс событий
  // Тема и метка канала /relay/chan.
  private String chanTopic = "";
  /**
   * Relay cursor sent as s=; reset to empty whenever the topic changes and replaced by the s value
   * of each ok reply.
   */
  private String chanStamp = "";
  // После сбоя канала не трогаем /relay/chan до этого момента.
  private long chanRetryAt = 0;
  /**
   * Trace of the doubling on successive failures: 60000, 120000, 240000, 480000, then min(960000,
   * 600000) = 600000 from then on.
   */
  private long chanBack = 60000L; // 1 → 2 → 4 → … ≤ 10 мин
  // Когда последний раз реально ходили в полный /close/wait (для страховочного FULL_MS).
  private long lastFetch = 0;

  // Экран включён? Без PowerManager считаем, что да.
  private boolean screenOn() {
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    return pm == null || pm.isInteractive();
  }

  // Завести или погасить сервис по состоянию опции.
  static void apply(Context ctx) {
    // The same "seldevan" file is read by once and onRelay.
    SharedPreferences p = ctx.getSharedPreferences("seldevan", Context.MODE_PRIVATE);
    // Only checks that close_watch is a non-empty string; whether it holds a base and token is
    // checked later in once, which stops the service if they are missing.
    boolean want = p.getBoolean("close_live", false) &&
                   !p.getString("close_watch", "").isEmpty();
    Intent it = new Intent(ctx, CloseLive.class);
    try {
      if (want) {
        try { ctx.startService(it); }
        // Из фона startService бросает — на API 26+ пробуем startForegroundService через отражение.
        catch (IllegalStateException e) {
          if (Build.VERSION.SDK_INT >= 26) {
            // Any failure of this reflective call is swallowed by the outer catch, so apply never
            // throws.
            Context.class.getMethod("startForegroundService", Intent.class).invoke(ctx, it);
          }
        }
      } else ctx.stopService(it);
    } catch (Throwable ignore) {}
  }

  /**
   * The service is only started, never bound.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent in, int f, int id) {
    if (in != null && ACT_DECLINE.equals(in.getAction())) {
      // «Отклонить»: убираем звонок.
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(RING_NOTE);
      return START_STICKY;
    }
    // Channels must exist before posting on API 26+, so they are created before the builder is
    // used.
    channels(this);
    Notification.Builder b = Compat.builder(this, CH_LIVE)
      .setSmallIcon(R.drawable.ic_stat).setContentTitle("Seldevan на связи")
      .setContentText("Сообщения и звонки близких дойдут, даже когда приложение закрыто")
      .setOngoing(true)
      .setContentIntent(PendingIntent.getActivity(this, 6,
        new Intent(this, MainActivity.class).setAction("pro.seldevan.CLOSE"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // Логотип как крупный значок.
    Bitmap ic = Compat.logo(this);
    if (ic != null) b.setLargeIcon(ic);
    try {
      // If going foreground fails, the service stops and asks not to be restarted instead of
      // running without the ongoing notification.
      startForeground(NOTE, b.build());
    } catch (Throwable t) { stopSelf(); return START_NOT_STICKY; }
    // Repeated start commands reuse the running thread, so at most one poll loop runs per process.
    if (loop == null || !loop.isAlive()) {
      loop = new Thread(new Runnable() { public void run() { work(); } }, "close-live");
      loop.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Clearing loop before interrupting ends work even if the interrupt lands outside a sleep or
    // blocking wait.
    Thread t = loop; loop = null;
    if (t != null) t.interrupt();
    super.onDestroy();
  }

  // URL канала на той же базе, что и прокси ядра. Пусто — база не содержит /dwrapp/
  // или не начинается с http.
  static String relayUrl(String base) {
    int i = base == null ? -1 : base.indexOf("/dwrapp/");
    return (i >= 0 && base.startsWith("http"))
      ? base.substring(0, i) + "/dwrapp/relay/chan/wait" : "";
  }

  private void work() {
    // Error pause, doubled on each consecutive failure: 2, 4, 8, 16, 32, then 60 s cap; reset to 2
    // s after any successful pass.
    long backoff = 2000;
    while (loop == Thread.currentThread()) {
      try {
        // Пока канал известен и не на паузе — ждём событие в нём.
        if (!chanTopic.isEmpty() && System.currentTimeMillis() >= chanRetryAt) {
          int w = onRelay();
          // Only explicit failures count; a read timeout throws, goes to the generic catch and
          // keeps the channel.
          if (w < 0) {
            // Канал отвалился: сбрасываем его и ставим паузу, опрос сообщений идёт своим чередом.
            chanTopic = ""; chanStamp = "";
            chanRetryAt = System.currentTimeMillis() + chanBack;
            chanBack = Math.min(chanBack * 2, 600000L);
            continue;
          }
          chanBack = 60000L; // канал поднялся — откат паузы к начальной
          // Без просьбы разбудить полный опрос нужен лишь как страховка раз в FULL_MS.
          if (w != 1 &&
              System.currentTimeMillis() - lastFetch <= FULL_MS) { backoff = 2000; continue; }
          // once returns false only when the option is off or base/token are missing, so the
          // service shuts itself down.
          if (!once(true)) { stopSelf(); break; }
          backoff = 2000;
          continue;
        }
        // Plain long poll without now=1, used when no channel is known or it is in its retry
        // pause.
        if (!once(false)) { stopSelf(); break; }
        backoff = 2000;
        // Погашенный экран и пустой опрос — тихая пауза, если канал сейчас не слушается.
        if (empty && !screenOn() &&
            (chanTopic.isEmpty() || System.currentTimeMillis() < chanRetryAt)) {
          Thread.sleep(QUIET_MS);
        }
      } catch (InterruptedException e) { break; }
      catch (Throwable t) {
        // Covers network errors, bad JSON and non-200 codes thrown by once, which all share the
        // doubling backoff.
        try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
        backoff = Math.min(backoff * 2, 60000);
      }
    }
  }

  // Одно ожидание события в канале. 1 — стоит разбудить полный опрос, 0 — нет,
  // -1 — канала нет или он ответил ошибкой.
  private int onRelay() throws Exception {
    SharedPreferences p = getSharedPreferences("seldevan", Context.MODE_PRIVATE);
    // close_watch is a JSON object with base, token, optional link and cursor; "{}" makes relayUrl
    // return "".
    JSONObject w = new JSONObject(p.getString("close_watch", "{}"));
    String relay = relayUrl(w.optString("base"));
    if (relay.isEmpty()) return -1;
    HttpURLConnection c = (HttpURLConnection)
      new URL(relay + "?t=" + chanTopic + "&s=" +
        URLEncoder.encode(chanStamp, "UTF-8")).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(75000);
    if (c.getResponseCode() != 200) { c.disconnect(); return -1; }
    JSONObject o = new JSONObject(Net.readAll(c.getInputStream()));
    // A reply with ok false leaves chanStamp unchanged and marks the channel as failed.
    if (!o.optBoolean("ok")) return -1;
    chanStamp = o.optString("s");
    return o.optBoolean("wake") ? 1 : 0;
  }

  // Один оборот опроса. true — продолжать, false — опция выключена или нет адреса/токена.
  private boolean once(boolean live) throws Exception {
    SharedPreferences p = getSharedPreferences("seldevan", Context.MODE_PRIVATE);
    JSONObject w = new JSONObject(p.getString("close_watch", "{}"));
    String base = w.optString("base"), token = w.optString("token");
    if (!p.getBoolean("close_live", false) || base.isEmpty() || token.isEmpty()) return false;
    // Whichever cursor is further ahead wins, so items already notified are not requested again;
    // e.g. cursor 120 and close_notified 150 give after=150.
    long after = Math.max(w.optLong("cursor"), p.getLong("close_notified", 0));
    HttpURLConnection c = (HttpURLConnection)
      new URL(base + "?p=/close/wait&after=" + after + (live ? "&now=1" : "")).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(45000);
    c.setRequestProperty("Authorization", "Bearer " + token);
    // Ссылка ключа, если она записана в «close_watch».
    if (!w.optString("link").isEmpty()) c.setRequestProperty("X-Sync-Link", w.optString("link"));
    int code = c.getResponseCode();
    // Токен не принят — ждём минуту и пробуем снова, сервис не гасим.
    if (code == 401 || code == 403) { c.disconnect(); Thread.sleep(60000); return true; }
    if (code != 200) { c.disconnect(); throw new Exception("облако ответило " + code); }
    JSONObject o = new JSONObject(Net.readAll(c.getInputStream()));
    lastFetch = System.currentTimeMillis();
    String ch = o.optString("chan");
    // A new topic is adopted only outside the retry pause, so a failing channel is not retried
    // before chanRetryAt even if the server keeps sending it.
    if (ch.matches("[0-9a-f]{40}") && !ch.equals(chanTopic) &&
        System.currentTimeMillis() >= chanRetryAt) { chanTopic = ch; chanStamp = ""; }
    JSONArray items = o.optJSONArray("items");
    empty = items == null || items.length() == 0;
    // The cursor never goes backwards, even if the server reports a smaller last.
    long newAfter = Math.max(after, o.optLong("last"));
    boolean fresh = false;
    for (int i = 0; items != null && i < items.length(); i++) {
      // fresh counts any incoming item, even when the app is visible and no notification is
      // posted.
      JSONObject it = items.getJSONObject(i); fresh |= !it.optBoolean("out");
      if (it.optBoolean("out") || visible) continue;
      String kind = it.optString("kind"), name = it.optString("name", "Близкий");
      if ("msg".equals(kind)) message(name);
      else if ("grp".equals(kind)) message(name +
        (it.optString("gname").isEmpty() ? " в группе" : " в «" + it.optString("gname") + "»"));
      else if ("work".equals(kind)) work(name);
      // Звонок — только если начался меньше минуты назад.
      else if ("ring".equals(kind) && System.currentTimeMillis() / 1000 - it.optLong("ts") < 60) {
        JSONObject env = it.optJSONObject("env");
        ring(name, it.optString("peer"), env != null && env.optBoolean("video"));
      }
    }
    // The cursor advances even when notifications were suppressed because the app was visible, so
    // those items are not notified later.
    p.edit().putLong("close_notified", newAfter).apply();
    // Приложение на экране — сообщаем ему о новых входящих.
    MainActivity a = MainActivity.live.get();
    if (fresh && visible && a != null) a.event("close_new", new JSONObject());
    // Новость показываем только вне экрана, а счётчик двигаем в обоих случаях,
    // чтобы уже увиденная новость не пришла уведомлением позже.
    JSONObject news = o.optJSONObject("news");
    // Only a news id higher than the stored one is handled, so repeats of the same news are
    // ignored.
    if (news != null && news.optLong("id") > p.getLong("news_notified", 0)) {
      if (!visible) news(news);
      p.edit().putLong("news_notified", news.optLong("id")).apply();
    }
    return true;
  }

  // Новость — в общий канал «dw_note»; уровень «warn» помечается значком предупреждения.
  private void news(JSONObject n) {
    PendingIntent open = PendingIntent.getActivity(this, 11,
      new Intent(this, MainActivity.class).setAction("pro.seldevan.NEWS"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = n.optString("title"), text = n.optString("text");
    Notification.Builder b = Compat.builder(this, "dw_note")
      .setSmallIcon(R.drawable.ic_stat)
      .setContentTitle(("warn".equals(n.optString("level")) ? "\u26a0\ufe0f " : "\ud83d\udce3 ")
        + (title.isEmpty() ? "Seldevan" : title));
    Bitmap lg = Compat.logo(this); if (lg != null) b.setLargeIcon(lg);
    b.setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setAutoCancel(true).setContentIntent(open);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NEWS_NOTE, b.build());
  }

  // Новое сообщение: одно уведомление на отправителя, тихий канал dw_note.
  private void message(String who) {
    PendingIntent open = PendingIntent.getActivity(this, 5,
      new Intent(this, MainActivity.class).setAction("pro.seldevan.CLOSE"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Compat.builder(this, "dw_note")
      .setSmallIcon(R.drawable.ic_stat).setContentTitle("\uD83D\uDC8C " + who)
      .setContentText("новое сообщение")
      .setAutoCancel(true).setContentIntent(open);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
      .notify(("close:" + who).hashCode(), b.build());
  }

  // Новое по поручениям: тот же тихий dw_note, но свой тег; открытие → «Работа».
  private void work(String who) {
    PendingIntent open = PendingIntent.getActivity(this, 7,
      new Intent(this, MainActivity.class).setAction("pro.seldevan.WORK"),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Compat.builder(this, "dw_note")
      .setSmallIcon(R.drawable.ic_stat).setContentTitle("\uD83D\uDCBC Работа · " + who)
      .setContentText("новое по поручениям — откройте «Работу»")
      .setAutoCancel(true).setContentIntent(open);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
      .notify(("work:" + who).hashCode(), b.build());
  }

  // Звонок: full-screen-интент открывает приложение на экране входящего;
  // «Ответить» открывает MainActivity с answer=true.
  private void ring(String who, String pid, boolean video) {
    // open and ans share action and pid and differ only by the answer extra; PendingIntent
    // matching ignores extras, so their distinct request codes 9 and 8 keep them separate.
    Intent open = new Intent(this, MainActivity.class)
      .setAction("pro.seldevan.CLOSE_CALL").putExtra("pid", pid)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent ans = new Intent(this, MainActivity.class)
      .setAction("pro.seldevan.CLOSE_CALL").putExtra("pid", pid).putExtra("answer", true)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent full = PendingIntent.getActivity(this, 9, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent ansPi = PendingIntent.getActivity(this, 8, ans,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Decline goes to this service, which cancels RING_NOTE without opening the app.
    PendingIntent decPi = PendingIntent.getService(this, 10,
      new Intent(this, CloseLive.class).setAction(ACT_DECLINE),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Compat.builder(this, CH_CALL)
      .setSmallIcon(R.drawable.ic_stat).setContentTitle("\uD83D\uDCDE " + who)
      .setContentText(video ? "видеозвонок через Seldevan" : "звонит через Seldevan")
      .setCategory(Notification.CATEGORY_CALL).setPriority(Notification.PRIORITY_MAX)
      .setAutoCancel(true)
      .setContentIntent(full).setFullScreenIntent(full, true)
      .addAction(new Notification.Action.Builder(R.drawable.ic_stat, "Ответить", ansPi).build())
      .addAction(new Notification.Action.Builder(R.drawable.ic_stat, "Отклонить", decPi).build());
    // Звон и вибрация — с самого уведомления на API < 26 (на 26+ их ведёт канал звонков).
    if (Build.VERSION.SDK_INT < 26)
      b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
       .setVibrate(new long[] { 0, 800, 600, 800 });
    // Auto-cancels the call after 50 s; on APIs without setTimeoutAfter the lookup throws and the
    // call stays until acted on.
    try { Notification.Builder.class.getMethod("setTimeoutAfter", long.class).invoke(b, 50000L); }
    catch (Throwable ignore) {}
    Notification n = b.build();
    // The flag is set on the built Notification because it repeats the sound until the user
    // reacts.
    n.flags |= Notification.FLAG_INSISTENT; // звонит, пока не ответят/не среагируют
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(RING_NOTE, n);
  }

  /**
   * Static so other code holding any Context can dismiss the call notification, for example once
   * the call is handled in the app.
   */
  static void cancelRing(Context c) {
    ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(RING_NOTE);
  }

  // Каналы уведомлений (Android 8+), через отражение.
  static void channels(Context c) {
    // Channels do not exist below API 26; the notification's own sound and vibration are used
    // there instead.
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
      Class<?> ch = Class.forName("android.app.NotificationChannel");
      Constructor<?> k = ch.getConstructor(String.class, CharSequence.class, int.class);
      Method create = NotificationManager.class.getMethod("createNotificationChannel", ch);
      // Recreated on every start with minimum importance and no badge, so the ongoing notification
      // stays unobtrusive.
      Object live = k.newInstance(CH_LIVE, "Seldevan на связи", NotificationManager.IMPORTANCE_MIN);
      ch.getMethod("setShowBadge", boolean.class).invoke(live, false);
      create.invoke(nm, live);
      // Канал звонков создаём только если его ещё нет, чтобы не перетирать выбор пользователя.
      if (NotificationManager.class.getMethod("getNotificationChannel", String.class)
          .invoke(nm, CH_CALL) == null) {
        // The channel's sound and vibration are set here because they are fixed when a channel is
        // created; the pattern waits 0 ms, rings 800, pauses 600, rings 800, like the pre-26 path.
        Object call = k.newInstance(CH_CALL, "Звонки близких", NotificationManager.IMPORTANCE_HIGH);
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attrs = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        ch.getMethod("setSound", Uri.class, AudioAttributes.class).invoke(call, ring, attrs);
        ch.getMethod("enableVibration", boolean.class).invoke(call, true);
        ch.getMethod("setVibrationPattern", long[].class).invoke(call, (Object) new long[] { 0, 800, 600, 800 });
        create.invoke(nm, call);
      }
    } catch (Throwable ignore) {}
  }
}
