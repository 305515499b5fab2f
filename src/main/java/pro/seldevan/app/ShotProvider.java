package pro.seldevan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Отдаёт временный файл снимка из кэша.
public class ShotProvider extends ContentProvider {
    /**
     * Only this single path is served; openFile rejects any other.
     */
    static final Uri URI = Uri.parse("content://pro.seldevan.app.shot/photo.jpg");

    static File file(Context c) {
        File dir = new File(c.getCacheDir(), "shot");
        // The directory is created on every call, so writers can open the file before it exists.
        dir.mkdirs();
        return new File(dir, "photo.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/photo.jpg".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        boolean write = mode != null && mode.contains("w");
        // Write modes truncate, so a new shot never keeps leftover bytes of the previous one.
        return ParcelFileDescriptor.open(file(getContext()), write
            ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
            : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor cur = new MatrixCursor(
            new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // Size is read at query time; before any shot it is 0.
        cur.addRow(new Object[] { "Снимок.jpg", file(getContext()).length() });
        return cur;
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
