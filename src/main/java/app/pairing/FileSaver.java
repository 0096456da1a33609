/*
 * Saves a received file to shared storage and keeps the settings that control where it goes.
 * receiveFile copies the source into a hidden partial file, picks a free final name with
 * uniqueName, then renames the partial file. It writes to a Storage Access Framework folder when
 * one is stored under "directory", to MediaStore on API 29 and later, and to the public directory
 * otherwise. On the first two paths the partial file is first recorded as a JSON plan in the
 * "receivePlans" set, and the plan is dropped once the file is finished or deleted.
 */
package app.pairing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.selvivia.src.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileSaver {
    public static final FileSaver INSTANCE = new FileSaver();

    // Replaces path separators and control characters, trims dots and limits the length.
    public static String sanitizeFileName(String name) {
        // Matches a backslash, a slash or a control character. Example: "../a/b." becomes
        // ".._a_b.", and trimming the outer dots then gives "_a_b".
        Pattern pattern = Pattern.compile("[\\\\/\\p{Cntrl}]");
        String replaced = pattern.matcher(name).replaceAll("_");
        String trimmed = kotlin.text.StringsKt.take(kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim((CharSequence) replaced).toString(), new char[]{'.'}), 100);
        // A name that ends up blank, such as "...", becomes "file".
        return kotlin.text.StringsKt.isBlank(trimmed) ? "file" : trimmed;
    }

    /**
     * Builds a label for the save location. It is "Download" when no folder is chosen, otherwise
     * the folder's display name from the document provider, otherwise a name cut from its document
     * id.
     */
    public static String getDirectoryName(Context context) {
        String directory = getDirectory(context);
        if (directory.length() == 0) {
            return "Download";
        }
        Uri treeUri = Uri.parse(directory);
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Throwable e) {
            documentId = "";
        }

        String displayName;
        try {
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            Cursor cursor = context.getContentResolver()
                    .query(documentUri, new String[]{"_display_name"}, null, null, null);
            if (cursor == null) {
                displayName = null;
            } else {
                try {
                    displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                } catch (Throwable e) {
                    kotlin.io.CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                kotlin.io.CloseableKt.closeFinally(cursor, null);
            }
        } catch (Throwable e) {
            // Any exception from the provider lookup counts as having no display name.
            displayName = null;
        }

        if (displayName != null && !kotlin.text.StringsKt.isBlank(displayName)) {
            return displayName;
        }
        // Fall back to the last part of the document id.
        String afterSlash = kotlin.text.StringsKt.substringAfterLast(documentId, '/', documentId);
        // Example: "primary:Music/Rec" gives "Rec". "primary:Download" has no slash, so the whole
        // id is kept and the colon split gives "Download".
        String name = kotlin.text.StringsKt.substringAfterLast(afterSlash, ':', afterSlash);
        if (kotlin.text.StringsKt.isBlank(name)) {
            name = context.getString(R.string.save_directory);
        }
        return name;
    }

    /**
     * Adds or removes one plan string in the receivePlans set. The stored set is copied first
     * because a set returned by getStringSet must not be modified in place. The method is
     * synchronized so two callers on the same instance cannot both read the old set and lose an
     * edit.
     */
    public final synchronized void setReceivePlan(Context context, String plan, boolean add) {
        SharedPreferences preferences = getPreferences(context);
        Set empty = kotlin.collections.EmptySet.INSTANCE;
        Set<String> stored = preferences.getStringSet("receivePlans", empty);
        Set<String> plans = new LinkedHashSet<String>(stored != null ? stored : empty);
        if (add) {
            plans.add(plan);
        } else {
            plans.remove(plan);
        }
        // commit writes synchronously, and a false result is raised as IllegalStateException.
        if (!preferences.edit().putStringSet("receivePlans", plans).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * Returns a content Uri for the saved file. cancelled is polled during and after copying; a
     * true result throws IllegalStateException, and the partial file is deleted.
     */
    public final Uri receiveFile(Context context, File source, String name, String mimeType,
            kotlin.jvm.functions.Function0<Boolean> cancelled) throws IOException, JSONException {
        SharedPreferences preferences = getPreferences(context);
        // Album mode needs both the album preference and an image/ or video/ type. In that mode
        // the stored folder is ignored.
        boolean toAlbum = preferences.getBoolean("album", false)
                && (kotlin.text.StringsKt.startsWith(mimeType, "image/", false) || kotlin.text.StringsKt.startsWith(mimeType, "video/", false));
        String directory = toAlbum ? "" : getDirectory(context);
        // The leading dot and random UUID give each transfer its own partial name, unlikely to
        // clash with existing files or another transfer.
        String partialName = ".selvivia-receiving-" + UUID.randomUUID() + ".part";
        String finalName = sanitizeFileName(name);
        ContentResolver contentResolver = context.getContentResolver();

        if (directory.length() > 0) {
            // Storage Access Framework folder chosen by the user.
            Uri treeUri = Uri.parse(directory);
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            // The plan is recorded before the document exists, so an interruption at any later
            // step still leaves a record of the folder and the partial name.
            String plan = addPendingPlan(context, folder, partialName, true);
            Uri partial = DocumentsContract.createDocument(contentResolver, folder, mimeType, partialName);
            if (partial == null) {
                throw new IllegalStateException("Required value was null.");
            }
            try {
                OutputStream stream = contentResolver.openOutputStream(partial, "w");
                if (stream == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                try {
                    copyStream(source, cancelled, stream);
                } catch (Throwable e) {
                    kotlin.io.CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                kotlin.io.CloseableKt.closeFinally(stream, null);
                if (cancelled.invoke()) {
                    throw new IllegalStateException("Check failed.");
                }
                // The names of all children are collected once, so uniqueName checks candidates
                // against this snapshot.
                Set<String> existing = new LinkedHashSet<>();
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                        DocumentsContract.getDocumentId(folder));
                Cursor cursor = contentResolver.query(children, new String[]{"_display_name"}, null, null, null);
                if (cursor == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                try {
                    while (cursor.moveToNext()) {
                        existing.add(cursor.getString(0));
                    }
                } catch (Throwable e) {
                    kotlin.io.CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                kotlin.io.CloseableKt.closeFinally(cursor, null);
                String uniqueName = uniqueName(finalName, candidate -> existing.contains(candidate));
                if (cancelled.invoke()) {
                    throw new IllegalStateException("Check failed.");
                }
                // renameDocument returns the document's Uri after the rename, which may differ
                // from partial, so that Uri is returned.
                Uri result = DocumentsContract.renameDocument(contentResolver, partial, uniqueName);
                if (result == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Failing to drop the plan does not fail a saved file; the plan just stays
                // recorded.
                try {
                    setReceivePlan(context, plan, false);
                } catch (Throwable ignored) {
                }
                return result;
            } catch (Exception e) {
                boolean deleted;
                try {
                    deleted = DocumentsContract.deleteDocument(contentResolver, partial);
                } catch (Throwable t) {
                    deleted = false;
                }
                if (deleted) {
                    setReceivePlan(context, plan, false);
                }
                throw e;
            }
        }

        // Without a chosen folder, or in album mode, API 29 and later use the Images, Video or
        // Downloads collection with the matching relative folder.
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection;
            if (toAlbum) {
                if (kotlin.text.StringsKt.startsWith(mimeType, "image/", false)) {
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
            } else {
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }
            String folderName;
            if (toAlbum) {
                if (kotlin.text.StringsKt.startsWith(mimeType, "image/", false)) {
                    folderName = Environment.DIRECTORY_PICTURES;
                } else {
                    folderName = Environment.DIRECTORY_MOVIES;
                }
            } else {
                folderName = Environment.DIRECTORY_DOWNLOADS;
            }
            // document false marks the plan as a MediaStore row rather than a Storage Access
            // Framework document.
            String plan = addPendingPlan(context, collection, partialName, false);
            ContentValues values = new ContentValues();
            values.put("_display_name", partialName);
            values.put("mime_type", mimeType);
            values.put("relative_path", folderName + "/");
            // is_pending 1 keeps the row hidden from other apps until the final update clears it.
            values.put("is_pending", Integer.valueOf(1));
            Uri uri = contentResolver.insert(collection, values);
            if (uri == null) {
                throw new IllegalStateException("Required value was null.");
            }
            try {
                OutputStream stream = contentResolver.openOutputStream(uri, "w");
                if (stream == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                try {
                    copyStream(source, cancelled, stream);
                } catch (Throwable e) {
                    kotlin.io.CloseableKt.closeFinally(stream, e);
                    throw e;
                }
                kotlin.io.CloseableKt.closeFinally(stream, null);
                if (cancelled.invoke()) {
                    throw new IllegalStateException("Check failed.");
                }
                Set<String> existing = new LinkedHashSet<>();
                // The lookup covers every external file under the same relative path, so a name
                // used by another collection in that folder also counts as taken.
                Cursor cursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
                        new String[]{"_display_name"}, "relative_path = ?", new String[]{folderName + "/"}, null);
                if (cursor == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                try {
                    while (cursor.moveToNext()) {
                        existing.add(cursor.getString(0));
                    }
                } catch (Throwable e) {
                    kotlin.io.CloseableKt.closeFinally(cursor, e);
                    throw e;
                }
                kotlin.io.CloseableKt.closeFinally(cursor, null);
                String uniqueName = uniqueName(finalName, candidate -> existing.contains(candidate));
                ContentValues update = new ContentValues();
                update.put("_display_name", uniqueName);
                update.put("is_pending", Integer.valueOf(0));
                // A single update renames and publishes the row. Any result other than exactly one
                // changed row is treated as failure, and the row is deleted.
                if (contentResolver.update(uri, update, null, null) != 1) {
                    throw new IllegalStateException("Check failed.");
                }
            } catch (Exception e) {
                int deleted;
                try {
                    deleted = contentResolver.delete(uri, null, null);
                } catch (Throwable t) {
                    deleted = 0;
                }
                if (deleted > 0) {
                    setReceivePlan(context, plan, false);
                }
                throw e;
            }
            try {
                setReceivePlan(context, plan, false);
            } catch (Throwable ignored) {
            }
            return uri;
        }

        // Legacy storage: write directly into the public directory.
        File folder = Environment.getExternalStoragePublicDirectory(toAlbum
                ? kotlin.text.StringsKt.startsWith(mimeType, "image/", false) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES
                : Environment.DIRECTORY_DOWNLOADS);
        // Before API 29 the file is written into the public Pictures, Movies or Downloads
        // directory, which is created when missing. No plan is recorded on this path.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Check failed.");
        }
        File partialFile = new File(folder, partialName);
        File target;
        Uri uri;
        try {
            FileOutputStream stream = new FileOutputStream(partialFile);
            try {
                copyStream(source, cancelled, stream);
            } catch (Throwable e) {
                kotlin.io.CloseableKt.closeFinally(stream, e);
                throw e;
            }
            kotlin.io.CloseableKt.closeFinally(stream, null);
            // The final name is chosen by testing which files already exist in the folder, after
            // the copy and before the rename.
            target = new File(folder, uniqueName(finalName, candidate -> new File(folder, (String) candidate).exists()));
            if (cancelled.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // The Uri is built for the final path before the file moves there. Its authority must
            // match the FileProvider's authority, the package name plus ".received_files".
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".received_files", target);
            if (!partialFile.renameTo(target)) {
                throw new IllegalStateException("Check failed.");
            }
        } catch (Throwable e) {
            // Any failure, cancellation included, deletes the partial file and rethrows.
            partialFile.delete();
            throw e;
        }
        // Only album saves go to the media scanner; a scanner failure does not fail the save.
        if (toAlbum) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()},
                        new String[]{mimeType}, null);
            } catch (Throwable ignored) {
            }
        }
        partialFile.delete();
        return uri;
    }

    // Appends "_1", "_2", ... before the extension until the name is no longer taken.
    public static String uniqueName(String name, kotlin.jvm.functions.Function1 exists) {
        // Example: if "photo.jpg" and "photo_1.jpg" exist, the result is "photo_2.jpg". A dot at
        // index 0 does not start an extension, so ".notes" becomes ".notes_1". The loop ends only
        // when exists returns false.
        int dotIndex = kotlin.text.StringsKt.lastIndexOf(name, '.', kotlin.text.StringsKt.getLastIndex(name), false);
        int baseEnd = dotIndex > 0 ? dotIndex : name.length();
        String base = name.substring(0, baseEnd);
        String extension = name.substring(baseEnd);
        int counter = 1;
        String candidate = name;
        while ((Boolean) exists.invoke(candidate)) {
            candidate = base + "_" + counter + extension;
            counter++;
        }
        return candidate;
    }

    /**
     * An empty result, meaning no folder is stored, sends receiveFile to the MediaStore or legacy
     * path.
     */
    public static String getDirectory(Context context) {
        String directory = getPreferences(context).getString("directory", "");
        return directory != null ? directory : "";
    }

    public static SharedPreferences getPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("file_settings", 0);
    }

    /**
     * Copies in 64 KiB chunks and checks cancelled before every read and after the flush. The
     * input is closed here, but stream is left for the caller to close.
     */
    public static final void copyStream(File file, kotlin.jvm.functions.Function0<Boolean> cancelled, OutputStream stream) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                if (cancelled.invoke()) {
                    throw new IllegalStateException("Check failed.");
                }
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                stream.write(buffer, 0, read);
            }
            stream.flush();
            if (cancelled.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
        } catch (Throwable e) {
            kotlin.io.CloseableKt.closeFinally(input, e);
            throw e;
        }
        kotlin.io.CloseableKt.closeFinally(input, null);
    }

    // Records a partially written file so it can be cleaned up if receiving is interrupted.
    public final String addPendingPlan(Context context, Uri location, String name, boolean document) throws JSONException {
        // The returned JSON text is the exact set entry, so the same string must be passed back to
        // setReceivePlan to remove it.
        String plan = new JSONObject().put("location", location.toString()).put("name", name).put("document", document).toString();
        setReceivePlan(context, plan, true);
        return plan;
    }
}
