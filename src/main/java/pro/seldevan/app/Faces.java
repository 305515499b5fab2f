/*
 * Keeps app "faces" for notifications: a name and a colour per id in the private "faces"
 * preferences, plus an optional PNG under files/faces. save() stores a face and makes it current.
 * pick() decides which id a request resolves to; name(), bitmap() and dress() all go through it,
 * so an unknown id falls back to the current face. An empty result from pick() means no face has
 * been saved yet.
 */
package pro.seldevan.app;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Лицо приложения для уведомлений: имя, цвет и картинка
 * (хранится в files/faces/<id>.png). Выбранное лицо — cur.
 */
final class Faces {
    private Faces() {}

    private static final String DIR = "faces";

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(DIR, Context.MODE_PRIVATE);
    }

    /**
     * Сохранить лицо и сделать его текущим. Пустой png — только метаданные
     * (файл не трогаем); непустой — декод Base64 и запись через временный файл.
     */
    static void save(Context ctx, String id, String name, String color, String png) {
        // The pattern allows 1–40 letters, digits, underscores and hyphens, so the id can be used
        // directly as a file name without dots or separators; any other id leaves everything
        // unchanged.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,40}")) return;
        // The preference edits are only applied at the end, and they apply even if decoding or
        // writing the image fails.
        SharedPreferences.Editor e = sp(ctx).edit()
                .putString("cur", id)
                .putString("name_" + id, name == null ? "" : name)
                .putString("color_" + id, color == null ? "" : color);
        if (png != null && !png.isEmpty()) {
            try {
                // Invalid Base64 throws here and is caught, so only the image is skipped.
                byte[] bytes = Base64.decode(png, Base64.DEFAULT);
                File dir = new File(ctx.getFilesDir(), DIR);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("нет папки");
                // Writing to a .tmp file and then renaming means a reader never decodes a
                // half-written png.
                File tmp = new File(dir, id + ".tmp");
                File out = new File(dir, id + ".png");
                FileOutputStream fos = new FileOutputStream(tmp);
                try { fos.write(bytes); } finally { fos.close(); }
                // If the rename fails, any existing png is deleted and the rename is tried once
                // more.
                if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out); }
            } catch (Throwable ignore) {}
        }
        e.apply();
    }

    /** id для показа: явный, если такое лицо есть, иначе текущее({@code cur}). */
    static String pick(Context ctx, String id) {
        SharedPreferences s = sp(ctx);
        // Whether a face exists is judged by its name_ key, which save() always writes; pick("x")
        // with no name_x returns cur, or an empty string if nothing was ever saved.
        return (id != null && !id.isEmpty() && s.contains("name_" + id)) ? id : s.getString("cur", "");
    }

    /** Имя лица или пусто. */
    static String name(Context ctx, String id) {
        return sp(ctx).getString("name_" + pick(ctx, id), "");
    }

    /** Картинка лица или null (файла нет/не декодится). */
    static Bitmap bitmap(Context ctx, String id) {
        String p = pick(ctx, id);
        if (p.isEmpty()) return null;
        try {
            File f = new File(new File(ctx.getFilesDir(), DIR), p + ".png");
            // decodeFile returns null when the file is missing or cannot be decoded, so a face
            // saved without an image gives no bitmap.
            return BitmapFactory.decodeFile(f.getPath());
        } catch (Throwable t) { return null; }
    }

    /** Одеть уведомление в лицо: маленькая иконка ic_stat, большая — картинка лица;
     *  возвращает имя лица или пусто. */
    static String dress(Context ctx, Notification.Builder b, String id) {
        // The small icon is set even when no face is selected, so the builder is always usable
        // after this call.
        b.setSmallIcon(R.drawable.ic_stat);
        SharedPreferences sp = sp(ctx);
        String p = pick(ctx, id);
        if (p.isEmpty()) return "";                       // лица не выбрано
        Bitmap bm = bitmap(ctx, p);
        if (bm != null) b.setLargeIcon(bm);               // файла нет — без большой, но имя всё же вернётся
        return sp.getString("name_" + p, "");
    }
}
