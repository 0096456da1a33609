package app.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the album picker: rows for the images and videos collections, and
 * each row's file (copied from a test resource) for the players that open its content URI.
 */
public class MediaStoreProvider extends ContentProvider {
    static final List<Object[]> ROWS = new ArrayList<>();
    static final List<File> FILES = new ArrayList<>();

    /** Adds a row (id = its index + 1) whose file holds the named resource; a null resource leaves no file. */
    static void add(String name, String mime, String resource) throws Exception {
        File file = File.createTempFile("media", name);
        file.delete();
        if (resource != null) {
            try (InputStream in = MediaStoreProvider.class.getResourceAsStream("/media/" + resource);
                 FileOutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
        }
        ROWS.add(new Object[]{(long) ROWS.size() + 1, mime, name, "album", "Album", 100L - ROWS.size()});
        FILES.add(file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean video = uri.getPath().contains("/video/");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : ROWS) {
            if (((String) row[1]).startsWith("video/") == video) cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = FILES.get((int) ContentUris.parseId(uri) - 1);
        if (!file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
