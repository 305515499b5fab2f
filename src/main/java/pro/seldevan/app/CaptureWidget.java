/*
 * Home-screen widget that shows the nearest upcoming reminder and opens the app's capture action
 * when tapped. views builds the RemoteViews from the chosen look and the line from nextLine, and
 * onUpdate and refresh both push that same view to every placed instance. The look comes from the
 * widget_look preference, with theme resolved through the look_body preference. state, set,
 * pinSupported and pin report or change the widget component's enabled state and ask the launcher
 * to pin it, calling the API 26 pinning methods through reflection.
 */
package pro.seldevan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Виджет «Захват» — три варианта оформления: стекло, светлый, тёмный.
 *  Вариант берётся из настроек (widget_look). */
public class CaptureWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    /** Представление виджета под текущий вариант оформления. */
    static RemoteViews views(Context ctx) {
        String look = look(ctx);
        // Any look other than light or dark, including glass, selects the glass layout.
        int layout = "light".equals(look) ? R.layout.widget_capture_light
                   : "dark".equals(look)  ? R.layout.widget_capture
                   : R.layout.widget_capture_glass;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
        // Подпись — ближайшее напоминание; тап открывает захват в приложении.
        v.setTextViewText(R.id.w_sub, nextLine(ctx));
        // SINGLE_TOP lets a MainActivity already at the top receive the intent;
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent and FLAG_IMMUTABLE
        // keeps its intent from being altered.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 7301,
            new Intent(ctx, MainActivity.class).setAction("pro.seldevan.CAPTURE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    static ComponentName cn(Context ctx) { return new ComponentName(ctx, CaptureWidget.class); }

    /** Выбранный вариант: glass | light | dark; «theme» выбирает
     *  светлый или тёмный по теме приложения. */
    static String look(Context ctx) {
        String v = "";
        // A read failure leaves v empty, which resolves to glass below.
        try { v = ctx.getSharedPreferences("seldevan", Context.MODE_PRIVATE).getString("widget_look", ""); }
        catch (Throwable ig) {}
        if ("theme".equals(v)) return light(ctx) ? "light" : "dark";
        if ("light".equals(v) || "dark".equals(v)) return v;
        return "glass";
    }

    static boolean light(Context ctx) {
        try {
            // Padding with spaces makes light match only as a whole space-separated word:
            // look_body "x light" matches, "lightx" does not.
            String body = " " + ctx.getSharedPreferences("seldevan", Context.MODE_PRIVATE).getString("look_body", "") + " ";
            return body.contains(" light ");
        } catch (Throwable e) { return false; }
    }

    /** Подпись виджета: ближайшее напоминание (не таймер) в пределах недели,
     *  иначе подсказка по умолчанию. */
    static String nextLine(Context ctx) {
        String def = "идея или напоминание";
        try {
            JSONArray alarms = Alarms.list(ctx);
            long now = System.currentTimeMillis(), best = Long.MAX_VALUE;
            String title = "";
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject a = alarms.optJSONObject(i);
                // Null entries and timers are skipped, and the check below drops times not after
                // now.
                if (a == null || "timer".equals(a.optString("kind"))) continue;
                long t = a.optLong("at");
                if (t > now && t < best) { best = t; title = a.optString("title"); }
            }
            // No future reminder, or one more than 7 days (604,800,000 ms) ahead, gives the
            // default hint.
            if (best == Long.MAX_VALUE || best - now > 7L*86400000L) return def;
            Calendar d = Calendar.getInstance();
            Calendar nw = Calendar.getInstance();
            d.setTimeInMillis(best);
            // Rounding the difference to whole days means a 23- or 25-hour gap still counts as one
            // day.
            int ds = (int) Math.round((day0(d) - day0(nw)) / 86400000.0);
            String clk = String.format(Locale.ROOT, "%d:%02d",
                d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));
            // Index 0 is padding so DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, indexes the
            // array directly.
            String[] wd = {"","вс","пн","вт","ср","чт","пт","сб"};
            // Example: on Monday, a reminder on Tuesday at 9:05 titled Call gives ds 1 and "⏰
            // завтра 9:05 · Call"; on Thursday it would read "чт 9:05".
            String pre = ds == 0 ? "" : (ds == 1 ? "завтра " : wd[d.get(Calendar.DAY_OF_WEEK)] + " ");
            String line = pre + clk;
            return "⏰ " + (title.isEmpty() ? line : line + " · " + title);
        } catch (Exception e) { return def; }
    }

    private static long day0(Calendar c) {
        // Cloned so the set calls change only the copy, not the caller's Calendar.
        Calendar x = (Calendar) c.clone();
        x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0);
        return x.getTimeInMillis();
    }

    /** Перерисовать размещённые виджеты. */
    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(cn(ctx));
            // Does nothing when no instance is placed; any exception is swallowed.
            if (ids.length > 0) mgr.updateAppWidget(ids, views(ctx));
        } catch (Exception e) {}
    }

    /** {on, placed, pin, look}. `on` — компонент не в состоянии DISABLED. */
    static JSONObject state(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            // The default state also counts as on, since only the explicit DISABLED value is
            // compared.
            boolean on = ctx.getPackageManager().getComponentEnabledSetting(cn(ctx))
                         != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // On an exception the object comes back empty or partly filled.
            int placed = AppWidgetManager.getInstance(ctx).getAppWidgetIds(cn(ctx)).length;
            o.put("on", on).put("placed", placed).put("pin", pinSupported(ctx))
             .put("look", look(ctx));
        } catch (Exception e) {}
        return o;
    }

    /** Включить или выключить компонент виджета без остановки приложения. */
    static void set(Context ctx, boolean on) {
        // DONT_KILL_APP keeps the app process running while the component state changes.
        ctx.getPackageManager().setComponentEnabledSetting(cn(ctx),
            on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
               : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    static boolean pinSupported(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return false;
        try {
            // A failed lookup or a null result, which fails the unboxing, ends in the catch and
            // false.
            return (Boolean) AppWidgetManager.class.getMethod("isRequestPinAppWidgetSupported")
                .invoke(AppWidgetManager.getInstance(ctx));
        } catch (Throwable e) { return false; }
    }

    /** Попросить лончер закрепить виджет на рабочем столе. true — запрос
     *  принят; false — закрепление не поддерживается или не удалось. */
    static boolean pin(Context ctx) {
        if (!pinSupported(ctx)) return false;
        try {
            // No extras and no success callback are passed; the Boolean says only whether the
            // launcher accepted the request.
            return (Boolean) AppWidgetManager.class
                .getMethod("requestPinAppWidget", ComponentName.class, Bundle.class, PendingIntent.class)
                .invoke(AppWidgetManager.getInstance(ctx), cn(ctx), null, null);
        } catch (Throwable e) { return false; }
    }
}
