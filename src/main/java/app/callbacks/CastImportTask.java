/*
 * Imports a batch of content URIs, or one piece of text, into a new cache folder, registers each
 * result with the core client, and then hands the list to the UI thread. One Runnable class serves
 * both halves, with `mode` selecting the branch. The background half (mode 0) creates the folder
 * and registers the media, then posts a mode 1 copy of itself. Both halves check `destroyed2` and
 * `transferGeneration` on the activity and abandon stale work. Every failure or abandonment
 * removes the ids registered so far together with the folder.
 */
package app.callbacks;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selvivia.src.MainActivity;

import app.core.CoreClient;
import app.async.AsyncStatusRunnable;
import app.pairing.HostFragment;
import app.pairing.MimeTypes;
import app.capture.MediaDates;
import kotlin.text.StringsKt;
import selvivia.common.AppHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The fields are shared by both modes, and several of them change meaning with the mode, as noted
 * on each one.
 */
public final class CastImportTask implements Runnable {
   // 0 imports and registers the media in the background, 1 continues on the UI thread
   public final int mode;
   public final MainActivity activity;
   /**
    * In mode 0 a null value means import `uris`, and any other value is written out as a text
    * file. In mode 1 it holds the value compared with the `sessionId` of `lastState`.
    */
   public final String text;
   public final int generation;
   public final CoreClient client;
   /**
    * Holds `Uri` elements in mode 0 and `ImportedMedia` elements in mode 1.
    */
   public final List uris;
   /**
    * Holds a Map from URI string to MIME type in mode 0, and the list of registered media ids in
    * mode 1.
    */
   public final Object registry;
   public final boolean localOnly;
   /**
    * In mode 0 this value becomes the mode 1 `text`. In mode 1 it is passed to `MediaLinkGrant`.
    */
   public final String host;
   /**
    * Holds a String in mode 0, which becomes the mode 1 `host`, and the cache folder File in mode
    * 1.
    */
   public final Object payload;
   public final boolean append;

   @Override
   public final void run() {
      switch (this.mode) {
         case 1: {
            MainActivity activity2 = this.activity;
            final int generation2 = this.generation;
            final String text2 = this.text;
            final List uris2 = this.uris;
            final File folder = (File) this.payload;
            final String host2 = this.host;
            final boolean localOnly2 = this.localOnly;
            final boolean append2 = this.append;
            final List registeredIds = (List) this.registry;
            final CoreClient client2 = this.client;
            // If the activity is gone, a newer transfer has started, or the session id differs,
            // the imported media is stale and falls through to removal.
            if (!activity2.destroyed2 && generation2 == activity2.transferGeneration) {
               JSONObject info = activity2.lastState;
               // When `lastState` is null the left side is null, so this matches only a null
               // `text2`.
               if (Objects.equals(info != null ? info.optString("sessionId") : null, text2)) {
                  final int port = activity2.mediaServerPort;
                  // Returns without removing anything, so the registered ids and the folder remain
                  // for the three callbacks to use.
                  activity2.requestMediaPermission(new MediaLinkGrant(activity2, text2, append2, port, host2, uris2), new TransferListUpdate(generation2, activity2, text2, folder, append2, localOnly2), new MediaRefreshTask(activity2, uris2, folder));
                  return;
               }
            }

            // Stale result: this unregisters the ids and removes the cache folder.
            MainActivity.removeMedia(registeredIds, folder, client2);
            return;
         }
         default: {
            MainActivity activity = this.activity;
            final int generationCopy = this.generation;
            final String textCopy = this.text;
            final List urisCopy = this.uris;
            final Map mimeTypes = (Map) this.registry;
            final boolean localOnlyCopy = this.localOnly;
            final String hostCopy = this.host;
            final String destLabel = (String) this.payload;
            final boolean appendCopy = this.append;
            // A random UUID gives each run its own folder, so files from separate imports never
            // share a directory.
            File dir = new File(activity.getCacheDir(), "cast-" + UUID.randomUUID());
            ArrayList registeredIds = new ArrayList();

            try {
               // `mkdirs` returns false when the folder already exists or cannot be made. Either
               // way the exception reaches the catch below, which cleans up.
               if (!dir.mkdirs()) {
                  throw new IllegalStateException("Check failed.");
               }

               if (textCopy == null) {
                  final List imported = new ArrayList(urisCopy.size());
                  int index = 0;

                  for (Object element : urisCopy) {
                     final int i = index++;
                     final Uri uri = (Uri) element;
                     // Checked before each item. Throwing sends control to the catch, which
                     // unregisters any items already registered.
                     if (activity.destroyed2 || generationCopy != activity.transferGeneration) {
                        throw new IllegalStateException("Check failed.");
                     }

                     // The name starts as the last path segment, is replaced by the provider's
                     // display name when one is returned, and becomes "media" if it ends up blank.
                     String name = uri.getLastPathSegment();
                     String date = "";
                     if (name == null) {
                        name = "";
                     }

                     try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                           name = cursor.getString(0);
                           if (name == null) {
                              name = "";
                           }
                        }
                     }

                     if (StringsKt.isBlank(name)) {
                        name = "media";
                     }

                     // A type supplied by the caller takes precedence over detection.
                     String mime = (String) mimeTypes.get(uri.toString());
                     if (mime == null) {
                        mime = detectMimeType(activity, uri, null, name);
                     }

                     // When casting, `resolveMimeType` can replace or reject the type, and null
                     // aborts the whole batch. In local mode the detected type is kept, and
                     // `detectMimeType` never returns null.
                     if (!localOnlyCopy) {
                        mime = MimeTypes.resolveMimeType(name, mime);
                        if (mime == null) {
                           throw new IllegalArgumentException("Unsupported cast file format");
                        }
                     }

                     // Keeps at most the first 120 characters, so a 200-character name is cut to
                     // 120 for both registration and display.
                     String shortName = StringsKt.take(name, 120);
                     if (!localOnlyCopy) {
                        // The date is looked up only when casting; local imports keep the empty
                        // string.
                        date = MediaDates.queryDateTaken(activity, uri, mime);
                     }

                     // Prefer handing the descriptor itself to the service; on failure the content is copied into the cache folder instead.
                     String mediaId = null;
                     // Defaults for the copy path: size 0 and the original URI as the source. A
                     // successfully opened descriptor replaces the source with its first element.
                     long size = 0L;
                     Object source = uri;
                     try {
                        kotlin.Pair descriptor = activity.openMediaDescriptor(uri, mime, localOnlyCopy);
                        if (descriptor != null) {
                           AssetFileDescriptor assetFd = (AssetFileDescriptor) descriptor.getSecond();
                           if (assetFd != null) {
                              try (AssetFileDescriptor fd = assetFd) {
                                 source = descriptor.getFirst();
                                 // A negative declared length means the length is unknown, so size
                                 // is the file size minus the offset; for example, stat 5000 with
                                 // offset 1000 gives 4000.
                                 if (fd.getDeclaredLength() < 0L) {
                                    size = fd.getParcelFileDescriptor().getStatSize() - fd.getStartOffset();
                                 } else {
                                    size = fd.getDeclaredLength();
                                 }

                                 // Zero-length content is accepted only in local mode. A negative
                                 // size, or an empty file when casting, resets size to 0 and leads
                                 // to the copy path.
                                 if (size >= 0L && (localOnlyCopy || size != 0L)) {
                                    ParcelFileDescriptor parcelFd = fd.getParcelFileDescriptor();
                                    JSONObject json = new JSONObject().put("fd", parcelFd.getFd()).put("offset", fd.getStartOffset()).put("length", size).put("mimeType", mime).put("name", shortName);
                                    // A response without `ok` leaves `mediaId` null, which also
                                    // leads to the copy path.
                                    JSONObject response = client.call("media.registerFd", json);
                                    if (response.optBoolean("ok")) {
                                       mediaId = response.getJSONObject("data").getString("mediaId");
                                    }
                                 } else {
                                    size = 0L;
                                 }
                              }
                           }
                        }
                     } catch (Exception error) {
                        // Permission errors are rethrown so the outer catch can start the
                        // permission flow. Any other error only makes the code fall back to
                        // copying.
                        if (error instanceof MainActivity.PermissionException) {
                           throw error;
                        }
                        mediaId = null;
                     }

                     MainActivity.ImportedMedia item;
                     if (mediaId == null) {
                        // Files are named by batch index, so the third item is written as
                        // "2.media".
                        File file = new File(dir, i + ".media");
                        // Reads from `source`, which may be the descriptor's first element rather
                        // than `uri`. A null stream makes `requireNonNull` throw, and the outer
                        // catch handles it.
                        InputStream stream = activity.getContentResolver().openInputStream((Uri) source);
                        try (InputStream input = Objects.requireNonNull(stream);
                             FileOutputStream output = new FileOutputStream(file)) {
                           byte[] buffer = new byte[262144];
                           while (true) {
                              // Checked before every 256 KiB chunk, so a long copy stops soon
                              // after the transfer turns stale.
                              if (activity.destroyed2 || generationCopy != activity.transferGeneration) {
                                 throw new IllegalStateException("Check failed.");
                              }
                              int count = input.read(buffer);
                              if (count < 0) {
                                 break;
                              }
                              // keep 32 MiB of free space in the cache
                              if (!(dir.getUsableSpace() > count + 33554432L)) {
                                 throw new IllegalStateException("Check failed.");
                              }
                              output.write(buffer, 0, count);
                           }
                        }

                        // Matches the descriptor path, where empty content is rejected when
                        // casting.
                        if (!localOnlyCopy && file.length() <= 0L) {
                           throw new IllegalStateException("Check failed.");
                        }

                        JSONObject json = new JSONObject().put("path", file.getAbsolutePath()).put("mimeType", mime).put("name", shortName);
                        JSONObject response = client.call("media.registerFile", json);
                        HostFragment.requireOk(response);
                        String id = response.getJSONObject("data").getString("mediaId");
                        // The id is recorded at once so the catch can unregister it if a later
                        // item fails.
                        registeredIds.add(id);
                        Uri fileUri = Uri.fromFile(file);
                        // Copied items point at the cache file and use its actual length.
                        item = new MainActivity.ImportedMedia(fileUri, mime, shortName, id, date, file.length());
                     } else {
                        registeredIds.add(mediaId);
                        item = new MainActivity.ImportedMedia((Uri) source, mime, shortName, mediaId, date, size);
                     }

                     imported.add(item);
                  }

                  List local = imported;
                  // Uses the mode 1 constructor: `hostCopy` becomes its `text` and `destLabel`
                  // becomes its `host`.
                  activity.runOnUiThread(new CastImportTask(activity, generationCopy, hostCopy, local, dir, destLabel, localOnlyCopy, appendCopy, registeredIds, client));
                  return;
               }

               // The text path makes this staleness check only once, because there is a single
               // item.
               if (activity.destroyed2 || generationCopy != activity.transferGeneration) {
                  throw new IllegalStateException("Check failed.");
               }

               // Builds a name of the form yyyyMMdd_HHmmss_SSS followed by ".txt". `Locale.ROOT`
               // keeps the formatting independent of the device locale.
               String fileName = new StringBuilder().append(new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date())).append(".txt").toString();
               File file = new File(dir, fileName);
               AppHelpers.writeTextFile(file, textCopy);
               JSONObject json = (new JSONObject()).put("path", file.getAbsolutePath()).put("mimeType", "text/plain").put("name", file.getName());
               JSONObject response = client.call("media.registerFile", json);
               HostFragment.requireOk(response);
               String id = response.getJSONObject("data").getString("mediaId");
               registeredIds.add(id);
               Uri uri = Uri.fromFile(file);
               String fileLabel = file.getName();
               long size = file.length();
               // Only the text item uses the seven-argument `ImportedMedia` form with a trailing
               // true.
               activity.runOnUiThread(new CastImportTask(activity, generationCopy, hostCopy, Collections.singletonList(new MainActivity.ImportedMedia(uri, "text/plain", fileLabel, id, "", size, true)), dir, destLabel, localOnlyCopy, appendCopy, registeredIds, client));
            } catch (Exception error) {
               // Cleanup runs first, whatever the error was.
               MainActivity.removeMedia(registeredIds, dir, client);
               if (error instanceof MainActivity.PermissionException) {
                  // The permission case posts a runnable that carries every original input of this
                  // import.
                  activity.runOnUiThread(new MediaPermissionRunnable(activity, generationCopy, hostCopy, (MainActivity.PermissionException) error, urisCopy, localOnlyCopy, textCopy, mimeTypes, appendCopy));
               } else {
                  // Any other failure posts an `AsyncStatusRunnable` for this generation.
                  activity.runOnUiThread(new AsyncStatusRunnable(generationCopy, 2, activity));
               }
            }
            return;
         }
      }
   }

   // The provider's type wins, then the given fallback, then the type of the name's extension;
   // application/octet-stream when none is known.
   static String detectMimeType(android.content.Context context, Uri uri, String fallback, String name) {
      String type = context.getContentResolver().getType(uri);
      if (type == null) {
         type = fallback;
      }
      if (type == null) {
         type = MimeTypes.resolveMimeType(name, null);
      }
      return type != null ? type : "application/octet-stream";
   }

   /**
    * Mode 1 constructor, used by mode 0 to post the finished list to the UI thread.
    */
   public CastImportTask(final MainActivity activity, final int generation, final String session, final List uris, final File folder, final String host, final boolean localOnly, final boolean append, final ArrayList registeredIds, final CoreClient instance) {
      this.mode = 1;
      this.activity = activity;
      this.generation = generation;
      this.text = session;
      this.uris = uris;
      this.payload = folder;
      this.host = host;
      this.localOnly = localOnly;
      this.append = append;
      this.registry = registeredIds;
      this.client = instance;
   }

   /**
    * Mode 0 constructor. Pass a null `text` to import `uris`, or non-null text to share it as a
    * text file.
    */
   public CastImportTask(final MainActivity activity, final String text, final int generation, final CoreClient instance, final List uris, final Map mimeTypes, final boolean localOnly, final String host, final String targetHost, final boolean append) {
      this.mode = 0;
      this.activity = activity;
      this.text = text;
      this.generation = generation;
      this.client = instance;
      this.uris = uris;
      this.registry = mimeTypes;
      this.localOnly = localOnly;
      this.host = host;
      this.payload = targetHost;
      this.append = append;
   }
}
