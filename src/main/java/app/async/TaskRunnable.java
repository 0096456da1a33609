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

import app.audio.MediaPeriodId;
import app.callbacks.BaseStorageActivity;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeTask;
import app.callbacks.FileTransferQueue;
import app.control.Controller;
import app.media.ExoMediaPlayer;
import app.media.HttpStreamOpener;
import app.media.Playable;
import app.media.SystemPlayer;
import app.pairing.BaseTabActivity;
import app.pairing.FileSaver;
import app.playback.ListenerSet;
import app.storage.remote.StorageConfig;
import app.transfer2.RippleImageButton;
import app.util.IoUtil;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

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
     * Sets the same fields as the constructor above, but takes payload before position, so callers
     * must match the order they pass.
     */
    public TaskRunnable(Object target, Object payload, int position, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.position = position;
    }

    /**
     * Always builds a type 11 task, the file-queue completion check.
     */
    public TaskRunnable(int position, FileTransferQueue target, String payload) {
        this.type = 11;
        this.position = position;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Types 4 and 6 load a bitmap and post the outcome through the player's main handler. Type
        // 6 follows up as 7 on success or 8 on failure, and type 4 posts type 5 on success.
        switch (type) {
            case 0: {
                SourceList.ChildCallback callback = (SourceList.ChildCallback) target;
                Pair pair = (Pair) payload;
                callback.this$0.eventListener.onSessionAcquired((Integer) pair.first, (MediaPeriodId.MediaPeriodKey) pair.second, position);
                return;
            }
            case 1: {
                Controller.ControllerCallback cb = (Controller.ControllerCallback) target;
                Controller param = (Controller) payload;
                int windowIndex = cb.windowIndex;
                MediaPeriodId.MediaPeriodKey periodId = cb.periodId;
                int second = position;
                param.onLegacySessionAcquired();
                param.onSessionAcquired(windowIndex, periodId, second);
                return;
            }
            case 2: {
                CopyOnWriteArraySet listeners = (CopyOnWriteArraySet) target;
                ListenerSet.Listener listener = (ListenerSet.Listener) payload;
                // Released holders are skipped. A position of -1 records no flag; any other value
                // is added to the holder's flags. The holder is marked pending before the event is
                // delivered.
                for (ListenerSet.ListenerHolder holder : (CopyOnWriteArraySet<ListenerSet.ListenerHolder>) listeners) {
                    if (!holder.released) {
                        int second = position;
                        if (second != -1) {
                            holder.flags.add(second);
                        }
                        holder.pending = true;
                        listener.accept(holder.listener);
                    }
                }
                return;
            }
            case 3: {
                View target = (View) this.target;
                Bundle param = (Bundle) payload;
                int firstTab = BaseTabActivity.FIRST_TAB;
                // The key is "scroll_" plus the position, so position 2 reads scroll_2. A missing
                // key or a null bundle scrolls to 0.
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
                    Bitmap bmp = IoUtil.loadBitmap(2048, opener);
                    handler.post(new TaskRunnable(player, gen, bmp, 5));
                } catch (Exception e) {
                    handler.post(new IndexedTask(gen, 1, player));
                }
                return;
            }
            case 5: {
                ExoMediaPlayer self = (ExoMediaPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                int gen = position;
                // A result for a released player or an older generation is not shown, and its
                // bitmap is recycled.
                if (self.released || gen != self.generation) {
                    bitmap.recycle();
                    return;
                }
                self.imageView.setImageBitmap(bitmap);
                self.resumeOnPlay = true;
                self.positionStartTime = SystemClock.elapsedRealtime();
                self.playbackState = self.playWhenReady ? "playing" : "paused";
                self.playerListener.onStateChanged(self.getPlayback());
                return;
            }
            case 6: {
                SystemPlayer player = (SystemPlayer) target;
                Playable item = (Playable) payload;
                int gen = position;
                Handler handler = player.mainHandler;
                try {
                    SystemPlayer.OpenStream opener = new SystemPlayer.OpenStream(player, item);
                    Bitmap bmp = IoUtil.loadBitmap(2048, opener);
                    handler.post(new TaskRunnable(player, gen, bmp, 7));
                } catch (Exception e) {
                    handler.post(new TaskRunnable(player, gen, e, 8));
                }
                return;
            }
            case 7: {
                SystemPlayer self = (SystemPlayer) target;
                Bitmap bitmap = (Bitmap) payload;
                int gen = position;
                // Drops a stale or post-release bitmap the same way as type 5.
                if (self.released || self.generation != gen) {
                    bitmap.recycle();
                    return;
                }
                self.imageView.setImageBitmap(bitmap);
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
                // Errors from a stale load or after release are ignored.
                if (self.released || self.generation != gen) {
                    return;
                }
                self.handleError(e);
                return;
            }
            case 9: {
                FileExchangeActivity self = (FileExchangeActivity) target;
                List uris = (List) payload;
                int requestBase = FileExchangeActivity.REQUEST_CODE;
                int requestCode = position;
                Object result;
                try {
                    Iterable source = k4.k_2.b1(uris);
                    Collection files = new ArrayList(k4.f.Z0(source, 10));
                    for (Object element : source) {
                        Uri uri = (Uri) element;
                        // Only request code 900 persists the URI grant. A failure there is
                        // swallowed so the file is still listed.
                        if (requestCode == 900) {
                            try {
                                self.getContentResolver().takePersistableUriPermission(uri, 1);
                                Unit unit = Unit.INSTANCE;
                            } catch (Throwable th) {
                            }
                        }
                        // Size stays -1 when the provider returns no row or a null size. The name
                        // falls back to the last path segment, then to an empty string.
                        long length = -1L;
                        String name = uri.getLastPathSegment();
                        if (name == null) name = "";
                        String displayName = name;
                        Cursor cursor = self.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                        if (cursor != null) {
                            Closeable it = cursor;
                            try {
                                // Column 0 is the display name and column 1 the size, in the order
                                // of the projection.
                                if (cursor.moveToFirst()) {
                                    String n = cursor.getString(0);
                                    displayName = n != null ? n : "";
                                    if (!cursor.isNull(1)) {
                                        length = cursor.getLong(1);
                                    }
                                }
                            } catch (Throwable th2) {
                                // The cursor is closed on both paths. On failure it is closed and
                                // the original throwable is then rethrown.
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    IoUtil.closeFinally(it, th2);
                                    throw th3;
                                }
                            }
                            Unit unit2 = Unit.INSTANCE;
                            IoUtil.closeFinally(it, null);
                        }
                        String uriText = uri.toString();
                        FileSaver.INSTANCE.getClass();
                        String safeName = FileSaver.sanitizeFileName(displayName);
                        String type = self.getContentResolver().getType(uri);
                        // Providers that report no type get application/octet-stream.
                        String safeMime = type != null ? type : "application/octet-stream";
                        // The URI string is used as the client id.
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
                // Any failure in the batch turns the whole result into null, never a partial list.
                if (result instanceof Result.Failure) result = null;
                self.runOnUiThread(new FileExchangeTask(self, (List) result, 1));
                return;
            }
            case 10: {
                MainActivity self = (MainActivity) target;
                String expectedKey = (String) payload;
                WeakReference<MainActivity> instanceRef = MainActivity.instanceRef;
                int index = position;
                // Skipped if the current key changed since this was posted. The child at index may
                // also be gone, and a missing thumbnail is ignored.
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
                // Completes the file only if no newer generation and no other current file has
                // started since this was posted.
                if (gen == self.generation && Intrinsics.areEqual(self.currentId, id)) {
                    self.onFileDone(false);
                    return;
                }
                return;
            }
            default: {
                RemoteStorageExplorerActivity self = (RemoteStorageExplorerActivity) target;
                int loadGen = position;
                StorageConfig config = (StorageConfig) payload;
                // Ignored after destroy or once a newer load has begun.
                if (!self.destroyed && loadGen == self.loadGeneration) {
                    RippleImageButton rootButton = self.rootButton;
                    rootButton.setSizedImage(BaseStorageActivity.iconForProtocol(config.protocol), R.dimen.dp24);
                }
                return;
            }
        }
    }
}
