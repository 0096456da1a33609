package com.selvivia.src;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage provider behind the folder a user picks (on a device, the system's own), over a
 * directory of this machine. Document ids are "root" and "root/NAME". It keeps the names of the
 * documents created in it, in order.
 */
public final class FolderProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.selvivia.test.documents";
    static File root;
    static final List<String> created = new ArrayList<>();

    private static File file(String id) {
        return id.equals("root") ? root : new File(root, id.substring("root/".length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A resolver on a device asks in the Bundle form; the host's resolver asks in this one. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        row(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(columns(projection));
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) row(cursor, "root/" + child.getName());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            if (!new File(file(parentDocumentId), displayName).createNewFile()) throw new FileNotFoundException(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        created.add(displayName);
        return "root/" + displayName;
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        if (!file(documentId).renameTo(new File(root, displayName))) throw new FileNotFoundException(displayName);
        return "root/" + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    private static String[] columns(String[] projection) {
        return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    }

    private static void row(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE
                | Document.FLAG_SUPPORTS_RENAME | Document.FLAG_SUPPORTS_DELETE);
    }
}
