package pro.seldevan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Отдаёт свой звук уведомления только на чтение.
public class SoundProvider extends ContentProvider {
    static final String AUTH = "pro.seldevan.app.sound";

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any write mode is refused, keeping the sound read-only for outside apps.
        if (!"/custom".equals(uri.getPath()) || (mode != null && mode.contains("w")))
            throw new FileNotFoundException(uri.toString());
        File f = Sounds.customFile(getContext());
        // A missing custom sound reports not-found instead of creating an empty file.
        if (!f.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "audio/*"; }

    @Override
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        // No metadata is offered; callers get only the stream.
        return null;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
