/*
 * Runs one of several deferred jobs chosen by type. Each job casts target and payload to what it
 * needs and uses position as its extra int, usually a generation or index. The image jobs work in
 * pairs: type 4 decodes an image and posts type 5 on success, and type 6 posts type 7 on success
 * or type 8 with the error, each carrying the same generation to the player's main handler. The
 * later handlers compare a captured generation or key with the target's current one. They drop the
 * job if it changed or if the target was released or destroyed.
 */
package app.async;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageExplorerActivity;

import app.callbacks.BaseStorageActivity;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeTask;
import app.callbacks.FileTransferQueue;
import app.media.AppHost;
import app.media.ExoMediaPlayer;
import app.media.HttpStreamOpener;
import app.media.Playable;
import app.media.SystemPlayer;
import app.pairing.FileSaver;
import app.pairing.HostFragment;
import app.storage.remote.StorageConfig;
import app.transfer2.RippleImageButton;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// type picks which deferred task run() performs; position and payload are its captured arguments.
public final class TaskRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final int position;
    public final Object payload;

    public TaskRunnable(Object target, int position, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.position = position;
        this.payload = payload;
    }

    /**
     * Same fields as the first constructor, but payload comes before position in the argument
     * list.
     */
    public TaskRunnable(Object target, Object payload, int position, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.position = position;
    }

    /**
     * Always builds type 11: position is the queue generation and payload the file id expected to
     * still be current when the task runs.
     */
    public TaskRunnable(int position, FileTransferQueue target, String payload) {
        this.type = 11;
        this.position = position;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (type) {
            // Types 0 and 1 are ExoPlayer's posted DRM listener calls. ExoPlayer keeps the
            // listener in a private field of the posting object, so type 0's target is the
            // listener itself. Type 2 (ListenerSet's queued event) used ListenerSet's private
            // holders; ExoPlayer runs its own copy, and no project code posts it.
            case 0: {
                DrmSessionEventListener callback = (DrmSessionEventListener) target;
                Pair pair = (Pair) payload;
                // The pair carries the window index and period id, and position is passed as the
                // third argument.
                callback.onDrmSessionAcquired((Integer) pair.first, (MediaSource.MediaPeriodId) pair.second, position);
                return;
            }
            case 1: {
                DrmSessionEventListener.EventDispatcher cb = (DrmSessionEventListener.EventDispatcher) target;
                DrmSessionEventListener param = (DrmSessionEventListener) payload;
                int windowIndex = cb.windowIndex;
                MediaSource.MediaPeriodId periodId = cb.mediaPeriodId;
                int second = position;
                // Calls both onDrmSessionAcquired overloads on the listener, the two-argument one
                // first, with the dispatcher's window and period; position is the extra int.
                param.onDrmSessionAcquired(windowIndex, periodId);
                param.onDrmSessionAcquired(windowIndex, periodId, second);
                return;
            }
            case 3: {
                View target = (View) this.target;
                Bundle param = (Bundle) payload;
                int firstTab = HostFragment.FIRST_TAB;
                // Restores the scroll offset saved under "scroll_" plus position, for example
                // "scroll_2"; a null bundle or a missing key scrolls to 0.
                target.scrollTo(0, param != null ? param.getInt("scroll_" + position, 0) : 0);
                return;
            }
            case 4: {
                ExoMediaPlayer player = (ExoMediaPlayer) target;
                Playable item = (Playable) payload;
                int gen = position;
                Handler handler = player.mainHandler;
                try {
                    HttpStreamOpener opener = new HttpStreamOpener(item, player);
                    // The image is sampled down until neither side exceeds 2048 pixels; any
                    // failure to open or decode goes to the catch.
                    Bitmap bmp = loadBitmap(2048, opener);
                    handler.post(new TaskRunnable(player, gen, bmp, 5));
                } catch (Exception e) {
                    // A failure posts an IndexedTask with the same generation instead of type 5.
                    handler.post(new IndexedTask(gen, 1, player));
                }
                return;
            }
            case 5: {
                ExoMediaPlayer self = (ExoMediaPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                int gen = position;
                // A released player or a newer generation means nobody will show the bitmap, so it
                // is recycled at once to free its pixels.
                if (self.released || gen != self.generation) {
                    bitmap.recycle();
                    return;
                }
                self.imageView.setImageBitmap(bitmap);
                self.resumeOnPlay = true;
                // Image playback time is measured from now, and the state string follows
                // playWhenReady before the listener receives the updated playback.
                self.positionStartTime = SystemClock.elapsedRealtime();
                self.playbackState = self.playWhenReady ? "playing" : "paused";
                self.playerListener.invoke(self.getPlayback());
                return;
            }
            case 6: {
                SystemPlayer player = (SystemPlayer) target;
                Playable item = (Playable) payload;
                int gen = position;
                Handler handler = player.mainHandler;
                try {
                    // The player's own context opens content and file URIs.
                    AppHost host = () -> player.getView().getContext();
                    HttpStreamOpener opener = new HttpStreamOpener(item, host);
                    Bitmap bmp = loadBitmap(2048, opener);
                    handler.post(new TaskRunnable(player, gen, bmp, 7));
                } catch (Exception e) {
                    // The failure travels to the main handler as type 8 carrying the exception,
                    // where it is checked against the same generation.
                    handler.post(new TaskRunnable(player, gen, e, 8));
                }
                return;
            }
            case 7: {
                SystemPlayer self = (SystemPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                int gen = position;
                // Same staleness rule as type 5, for this player's fields.
                if (self.released || self.generation != gen) {
                    bitmap.recycle();
                    return;
                }
                self.imageView.setImageBitmap(bitmap);
                // Marks the player ready and starts its play clock; the state follows audible,
                // then publishState reports it.
                self.ready = true;
                self.playStartRealtime = SystemClock.elapsedRealtime();
                self.state = self.audible ? "playing" : "paused";
                self.publishState();
                return;
            }
            case 8: {
                SystemPlayer self = (SystemPlayer) target;
                Exception e = (Exception) payload;
                int gen = position;
                // A stale error is dropped, so it can't affect a newer item.
                if (self.released || self.generation != gen) {
                    return;
                }
                self.handleError(e);
                return;
            }
            case 9: {
                FileExchangeActivity self = (FileExchangeActivity) target;
                List uris = (List) payload;
                int requestCode = position;
                Object result;
                try {
                    Iterable source = uris;
                    // Presized to the URI count. The batch fails as a whole, because any throw
                    // below leaves result as a failure.
                    Collection files = new ArrayList(CollectionsKt.collectionSizeOrDefault(source, 10));
                    for (Object element : source) {
                        Uri uri = (Uri) element;
                        if (requestCode == 900) {
                            try {
                                // Request code 900 also keeps read access to the URI across
                                // restarts (flag 1 is the read grant). A refusal is ignored and
                                // the file is still listed.
                                self.getContentResolver().takePersistableUriPermission(uri, 1);
                                Unit unit = Unit.INSTANCE;
                            } catch (Throwable th) {
                            }
                        }
                        // Defaults: size -1 when unknown, and the name from the last path segment
                        // or an empty string. The provider's display name and size replace them
                        // when the query returns them.
                        long length = -1L;
                        String name = uri.getLastPathSegment();
                        if (name == null) name = "";
                        String displayName = name;
                        Cursor cursor = self.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                        if (cursor != null) {
                            Closeable it = cursor;
                            try {
                                if (cursor.moveToFirst()) {
                                    String n = cursor.getString(0);
                                    displayName = n != null ? n : name;
                                    if (!cursor.isNull(1)) {
                                        length = cursor.getLong(1);
                                    }
                                }
                            } catch (Throwable th2) {
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    // Whether the block succeeds or throws, closeFinally closes
                                    // the cursor, and the original throwable is rethrown.
                                    CloseableKt.closeFinally(it, th2);
                                    throw th3;
                                }
                            }
                            Unit unit2 = Unit.INSTANCE;
                            CloseableKt.closeFinally(it, null);
                        }
                        String uriText = uri.toString();
                        FileSaver.INSTANCE.getClass();
                        String safeName = FileSaver.sanitizeFileName(displayName);
                        String type = self.getContentResolver().getType(uri);
                        // A missing MIME type falls back to the generic binary type.
                        String safeMime = type != null ? type : "application/octet-stream";
                        String clientId = uriText;
                        String fileName = safeName;
                        String mimeType = safeMime;
                        long size = length;
                        ExchangeFile createdFile = new ExchangeFile(null, clientId, fileName, mimeType, size, null, false, 225);
                        ((ArrayList) files).add(createdFile);
                    }
                    result = (List) files;
                } catch (Throwable th5) {
                    result = new Result.Failure(th5);
                }
                // Any failure reaches FileExchangeTask as a null list rather than a partial one.
                if (result instanceof Result.Failure) result = null;
                self.runOnUiThread(new FileExchangeTask(self, (List) result, 1));
                return;
            }
            case 10: {
                MainActivity self = (MainActivity) target;
                String expectedKey = (String) payload;
                int index = position;
                // Dropped when currentKey changed since posting. Otherwise the row scrolls so the
                // thumbnail at index sits at the left edge, and an index with no child does
                // nothing.
                if (!Intrinsics.areEqual(self.currentKey, expectedKey)) {
                    return;
                }
                ViewGroup row = self.thumbnails;
                View thumb = row.getChildAt(index);
                if (thumb != null) {
                    HorizontalScrollView scroll = self.thumbnailScroll;
                    scroll.smoothScrollTo(thumb.getLeft(), 0);
                }
                return;
            }
            case 11: {
                FileTransferQueue self = (FileTransferQueue) target;
                String id = (String) payload;
                int gen = position;
                // Calls onFileDone(false) only if both the generation and the current id still
                // match what was captured; otherwise the task does nothing.
                if (gen == self.generation && Intrinsics.areEqual(self.currentId, id)) {
                    self.onFileDone(false);
                    return;
                }
                return;
            }
            default: {
                // Any type not matched above lands here and expects a
                // RemoteStorageExplorerActivity target.
                RemoteStorageExplorerActivity self = (RemoteStorageExplorerActivity) target;
                int loadGen = position;
                StorageConfig config = (StorageConfig) payload;
                // The protocol icon is set only while the activity lives and its loadGeneration
                // still equals the captured one.
                if (!self.destroyed && loadGen == self.loadGeneration) {
                    RippleImageButton rootButton = self.rootButton;
                    rootButton.setSizedImage(BaseStorageActivity.iconForProtocol(config.protocol), R.dimen.dp24);
                }
                return;
            }
        }
    }

    /**
     * Decodes the image the opener streams, scaled down by powers of two until neither side
     * exceeds maxSize. The opener is called twice, once for the bounds and once for the pixels,
     * and each stream is closed. Undecodable data throws.
     */
    private static Bitmap loadBitmap(int maxSize, Function0<?> opener) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = (InputStream) opener.invoke()) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Non-positive bounds mean the first pass found no readable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Missing image");
        }
        int sampleSize = 1;
        // Uses integer division. Example: 5000 by 3000 with maxSize 2048 doubles to 2, then to 4,
        // where 1250 and 750 fit, so sampleSize is 4.
        while (bounds.outWidth / sampleSize > maxSize || bounds.outHeight / sampleSize > maxSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream input = (InputStream) opener.invoke()) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        // decodeStream returns null when the pixels cannot be decoded.
        if (bitmap == null) {
            throw new IOException("Missing image");
        }
        return bitmap;
    }
}
