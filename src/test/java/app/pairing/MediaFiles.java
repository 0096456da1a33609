package app.pairing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Files the tests hand to the app the way Android's media store and document providers do:
 * each row is a content uri with its file and its columns. A query on a row's uri answers that
 * row; a query on a collection (a row's parent uri) answers every row in it.
 */
public final class MediaFiles extends ContentProvider {
    private static final Map<Uri, Map<String, Object>> ROWS = new LinkedHashMap<>();

    /** Registers the provider for the media store and for a document authority; empties it. */
    public static void install() {
        synchronized (ROWS) {
            ROWS.clear();
        }
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        Robolectric.setupContentProvider(MediaFiles.class, "documents");
    }

    /** Writes size bytes to a new file in folder and lists it under collection/id. */
    public static Uri add(Uri collection, long id, File folder, String name, String mime, int size,
                          String albumId, String albumName) throws IOException {
        return add(collection, id, folder, name, mime, new byte[size], albumId, albumName);
    }

    /** Writes content to a new file in folder and lists it under collection/id; null content lists a file that is gone. */
    public static Uri add(Uri collection, long id, File folder, String name, String mime, byte[] content,
                          String albumId, String albumName) throws IOException {
        File file = new File(folder, id + "-" + name);
        if (content != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
        }
        int size = content != null ? content.length : 0;
        Uri uri = collection.buildUpon().appendPath(String.valueOf(id)).build();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("_id", id);
        row.put("_display_name", name);
        row.put("_size", (long) size);
        row.put("mime_type", mime);
        row.put("bucket_id", albumId);
        row.put("bucket_display_name", albumName);
        row.put("date_added", id);
        row.put("_data", file.getAbsolutePath());
        synchronized (ROWS) {
            ROWS.put(uri, row);
        }
        return uri;
    }

    private static List<Map<String, Object>> rowsFor(Uri uri) {
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (ROWS) {
            for (Map.Entry<Uri, Map<String, Object>> entry : ROWS.entrySet()) {
                Uri key = entry.getKey();
                String parent = key.toString().substring(0, key.toString().lastIndexOf('/'));
                if (key.equals(uri) || parent.equals(uri.toString())) found.add(entry.getValue());
            }
        }
        return found;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> rows = rowsFor(uri);
        // The collections are asked newest first ("date_added DESC, _id DESC"); ids rise with the date.
        if (sortOrder != null && sortOrder.contains("DESC")) java.util.Collections.reverse(rows);
        String[] columns = projection != null ? projection : new String[]{"_id", "_display_name", "_size", "mime_type"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> row(Uri uri) {
        synchronized (ROWS) {
            // Query parameters (the media store's requireOriginal) name the same file.
            return ROWS.get(uri.buildUpon().clearQuery().build());
        }
    }

    @Override
    public String getType(Uri uri) {
        Map<String, Object> row = row(uri);
        return row == null ? null : (String) row.get("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Map<String, Object> row = row(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File((String) row.get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
