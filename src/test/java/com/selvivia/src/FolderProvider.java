package com.selvivia.src;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage provider behind the folder a user picks (on a device, the system's own), over a
 * directory of this machine. It answers the documents protocol that DocumentsContract speaks
 * (create, rename, delete, children, open). Document ids are "root" and "root/NAME". It keeps the
 * names of the documents created in it, in order.
 */
public final class FolderProvider extends ContentProvider {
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

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        try {
            switch (method) {
                case "android:createDocument": {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    if (!new File(file(id), name).createNewFile()) throw new IllegalStateException(name);
                    created.add(name);
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + name));
                    return out;
                }
                case "android:renameDocument": {
                    String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                    if (!file(id).renameTo(new File(root, name))) throw new IllegalStateException(name);
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, "root/" + name));
                    return out;
                }
                case "android:deleteDocument":
                    if (!file(id).delete()) throw new IllegalStateException(id);
                    return out;
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] children = file(DocumentsContract.getDocumentId(uri)).listFiles();
        if (children != null) {
            for (File child : children) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, "root/" + child.getName());
                row.add(Document.COLUMN_DISPLAY_NAME, child.getName());
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
