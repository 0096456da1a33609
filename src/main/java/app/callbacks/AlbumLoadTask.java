/*
 * Keeps an album picker's media grid and thumbnails up to date, with one behaviour per kind value.
 * Kind 1 runs off the UI thread: it reads images and videos from the media store, builds album
 * labels, and posts the results to the UI thread. If that read fails, it posts a kind 2 task,
 * which shows the permission hint. Kind 0 is a scheduling pass over the visible grid tiles. It
 * shows cached thumbnails, cancels loads for tiles that are gone, and starts new loads. It shares
 * the activity's loadingTasks, thumbnailCache and failedThumbnails with the thumbnail tasks it
 * hands to thumbnailExecutor.
 */
package app.callbacks;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import app.async.TaskRunnable2;
import app.audio.DispatchTask;
import app.pairing.MimeTypes;

import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class AlbumLoadTask implements Runnable {
    /**
     * Picks the branch in run(): 0 schedules thumbnails, 1 loads media, and any other value shows
     * the permission text.
     */
    public final int kind;
    public final AlbumPickerActivity activity;
    public AlbumLoadTask(AlbumPickerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AlbumPickerActivity activity = this.activity;
                // A destroyed activity gets no further thumbnail work.
                if (activity.destroyed) {
                    return;
                }
                ViewGroup grid = activity.grid;
                if (grid == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("grid");
                    throw null;
                }
                // Walks every child currently attached to the grid, from index 0 up to but not
                // including the child count.
                IntRange range = RangesKt.until(0, grid.getChildCount());
                ArrayList<AlbumPickerActivity.ViewHolder> tiles = new ArrayList<>();
                IntIterator iterator = range.iterator();
                while (iterator.hasNext()) {
                    int index = iterator.nextInt();
                    ViewGroup currentGrid = activity.grid;
                    if (currentGrid == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("grid");
                        throw null;
                    }
                    Object tag = currentGrid.getChildAt(index).getTag();
                    AlbumPickerActivity.ViewHolder tile;
                    // Children whose tag is not a ViewHolder are skipped, so only real tiles take
                    // part.
                    if (tag instanceof AlbumPickerActivity.ViewHolder) {
                        tile = (AlbumPickerActivity.ViewHolder) tag;
                    } else {
                        tile = null;
                    }
                    if (tile != null) {
                        tiles.add(tile);
                    }
                }
                ArrayList<String> visibleUris = new ArrayList<>();
                for (AlbumPickerActivity.ViewHolder tile : tiles) {
                    AlbumPickerActivity.Entry entry = tile.entry;
                    String uri;
                    if (entry != null) {
                        uri = entry.uri;
                    } else {
                        uri = null;
                    }
                    if (uri != null) {
                        visibleUris.add(uri);
                    }
                }
                // Tiles without an entry add no uri, so their loads are treated as offscreen.
                Set<String> visible = CollectionsKt.toSet(visibleUris);
                LinkedHashMap<String, CancellationSignal> pending = activity.loadingTasks;
                LinkedHashMap<String, CancellationSignal> offscreen = new LinkedHashMap<>();
                // Offscreen loads are copied into a separate map before cancelling. The cancelled
                // signals stay in loadingTasks here, so they still count toward the limit below
                // until something else removes them.
                for (Map.Entry<String, CancellationSignal> pendingEntry : pending.entrySet()) {
                    if (!visible.contains(pendingEntry.getKey())) {
                        offscreen.put(pendingEntry.getKey(), pendingEntry.getValue());
                    }
                }
                // loads for tiles that scrolled out of view are cancelled
                for (CancellationSignal signal : offscreen.values()) {
                    signal.cancel();
                }
                // Tiles are handled in grid order. Tiles without an entry are skipped.
                for (AlbumPickerActivity.ViewHolder tile : tiles) {
                    AlbumPickerActivity.Entry entry = tile.entry;
                    if (entry == null) {
                        continue;
                    }
                    // A cache hit needs no load, whatever the in-flight count.
                    Bitmap bitmap = (Bitmap) activity.thumbnailCache.get(entry.uri);
                    if (bitmap != null) {
                        Drawable drawable = tile.thumbnail.getDrawable();
                        BitmapDrawable bitmapDrawable;
                        if (drawable instanceof BitmapDrawable) {
                            bitmapDrawable = (BitmapDrawable) drawable;
                        } else {
                            bitmapDrawable = null;
                        }
                        // Compares by identity, so a tile already showing this bitmap is not set
                        // again on each pass.
                        if ((bitmapDrawable != null ? bitmapDrawable.getBitmap() : null) != bitmap) {
                            tile.thumbnail.setImageBitmap(bitmap);
                        }
                        continue;
                    }
                    // at most two thumbnails are loaded at the same time
                    if (activity.loadingTasks.size() < 2) {
                        // A uri already loading is not started twice, and a uri that failed before
                        // is never retried from here.
                        if (!activity.loadingTasks.containsKey(entry.uri) && !activity.failedThumbnails.contains(entry.uri)) {
                            CancellationSignal signal = new CancellationSignal();
                            activity.loadingTasks.put(entry.uri, signal);
                            // The signal is registered in loadingTasks before the task runs, so a
                            // later pass sees it and can cancel it.
                            activity.thumbnailExecutor.execute(new TaskRunnable2(activity, entry, signal, 11));
                        }
                        continue;
                    }
                    // The limit is reached while an uncached tile is still waiting. For example,
                    // with tiles A, B and C uncached and nothing pending, A and B start, and at C
                    // the pass stops. Later tiles wait for another pass.
                    return;
                }
                return;
            }
            case 1: {
                AlbumPickerActivity activity = this.activity;
                // Images and videos from both collections are collected here and sorted together
                // afterwards.
                ArrayList<AlbumPickerActivity.Entry> items = new ArrayList<>();
                try {
                    // 1 stands for images, 3 for videos
                    ArrayList<Integer> types = new ArrayList<>();
                    int sdk = Build.VERSION.SDK_INT;
                    String legacyPermission = "android.permission.READ_EXTERNAL_STORAGE";
                    // A type is included when the SDK is below 23, because there are no runtime
                    // permissions there, or when the permission is granted. From SDK 33 each type
                    // has its own media permission. Below that, both types share
                    // READ_EXTERNAL_STORAGE.
                    if (!(sdk >= 23 && activity.checkSelfPermission(sdk >= 33 ? "android.permission.READ_MEDIA_IMAGES"
                            : "android.permission.READ_EXTERNAL_STORAGE") != 0)) {
                        types.add(Integer.valueOf(1));
                    }
                    if (!(sdk >= 23 && activity.checkSelfPermission(sdk >= 33 ? "android.permission.READ_MEDIA_VIDEO"
                            : legacyPermission) != 0)) {
                        types.add(Integer.valueOf(3));
                    }
                    // With neither type allowed, this exception is caught below and the permission
                    // hint is shown.
                    if (types.isEmpty()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    for (Integer type : types) {
                        boolean video = type.intValue() == 3;
                        Uri collection;
                        if (video) {
                            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }
                        // Column positions used below are 0 id, 1 mime type, 2 display name, 3
                        // bucket id, 4 bucket name and 5 date added. Rows come newest first, and
                        // the id breaks ties.
                        Cursor cursor = activity.getContentResolver()
                                .query(collection,
                                new String[]{"_id", "mime_type", "_display_name", "bucket_id",
                                "bucket_display_name", "date_added"}, null, null,
                                "date_added DESC, _id DESC");
                        // A null cursor only skips that collection. The other type can still
                        // supply items.
                        if (cursor == null) {
                            continue;
                        }
                        try {
                            // Stops reading rows as soon as the activity is destroyed. Rows
                            // already read are still published.
                            while (!activity.destroyed && cursor.moveToNext()) {
                                String name = cursor.getString(2);
                                if (name == null) {
                                    name = "";
                                }
                                String mimeType;
                                // In file exchange mode the raw mime type is kept and may be null.
                                // Otherwise rows that resolveMimeType rejects are dropped.
                                if (activity.isFileExchange()) {
                                    mimeType = cursor.getString(1);
                                } else {
                                    mimeType = MimeTypes.resolveMimeType(name, cursor.getString(1));
                                    if (mimeType == null) {
                                        continue;
                                    }
                                }
                                String uri = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString();
                                // A null mime type falls back to video/mp4 for the video
                                // collection and image/jpeg for the image collection.
                                String resolvedType = mimeType == null ? video ? "video/mp4" : "image/jpeg" : mimeType;
                                String bucketId = cursor.getString(3);
                                // Missing bucket ids are grouped under "unknown", and missing
                                // bucket names use the album_other string.
                                if (bucketId == null) {
                                    bucketId = "unknown";
                                }
                                String bucketName = cursor.getString(4);
                                if (bucketName == null) {
                                    bucketName = activity.getString(R.string.album_other);
                                }
                                long dateAdded = cursor.getLong(5);
                                items.add(new AlbumPickerActivity.Entry(uri, resolvedType, name, bucketId, bucketName, dateAdded));
                            }
                        } catch (Throwable error) {
                            // The cursor is closed on both the failing path and the normal path.
                            CloseableKt.closeFinally(cursor, error);
                            throw error;
                        }
                        CloseableKt.closeFinally(cursor, null);
                    }
                    // Merges the two collections into one order with MediaEntryOrder. Zero or one
                    // item needs no sort.
                    if (items.size() > 1) {
                        Collections.sort(items, new MediaEntryOrder<>());
                    }
                    // Per-bucket counts are looked up by bucket id when building labels.
                    Map<String, Integer> counts = GroupingKt.eachCount(new BucketGrouping(items));
                    String allLabel = activity.getString(R.string.album_all);
                    List<Pair<String, String>> allAlbum = CollectionsKt.listOf(new Pair<>("", allLabel));
                    ArrayList<Pair<String, String>> buckets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                    for (AlbumPickerActivity.Entry entry : items) {
                        buckets.add(new Pair<>(entry.albumId, entry.albumName));
                    }
                    HashSet<String> seen = new HashSet<>();
                    ArrayList<Pair<String, String>> distinctBuckets = new ArrayList<>();
                    // Keeps the first pair seen for each bucket id, so the bucket's name comes
                    // from its first entry in sorted order.
                    for (Pair<String, String> bucket : buckets) {
                        if (seen.add(bucket.getFirst())) {
                            distinctBuckets.add(bucket);
                        }
                    }
                    // The pseudo-album with the empty id is always appended last, after the
                    // AlbumOrder-sorted buckets.
                    List<Pair<String, String>> albums = CollectionsKt.plus(CollectionsKt.sortedWith(distinctBuckets, new AlbumOrder<>()), allAlbum);
                    ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(albums, 10));
                    for (Pair<String, String> album : albums) {
                        String bucketId = album.getFirst();
                        String bucketName = album.getSecond();
                        // Each label is "name (count)". For example, three items in bucket b1
                        // named Camera and one in b2 give "Camera (3)" and the all-media label
                        // with 4. An id missing from counts shows 0.
                        StringBuilder builder = new StringBuilder().append(bucketName).append(" (");
                        int size;
                        // the empty id stands for all media
                        if (bucketId.length() == 0) {
                            size = items.size();
                        } else {
                            Integer count = counts.get(bucketId);
                            size = count != null ? count.intValue() : 0;
                        }
                        labels.add(builder.append(size).append(')').toString());
                    }
                    // Items, albums and labels go to the UI thread together in one DispatchTask of
                    // kind 2.
                    activity.runOnUiThread(new DispatchTask(activity, items, albums, labels, 2));
                    return;
                } catch (Exception error) {
                    // any failure while reading the media store shows the permission hint
                }
                // Only Exception subclasses reach here. Errors propagate out of run().
                activity.runOnUiThread(new AlbumLoadTask(activity, 2));
                return;
            }
            default: {
                AlbumPickerActivity activity = this.activity;
                // Runs on the UI thread. The empty view must already be initialised, otherwise an
                // exception is thrown.
                if (!activity.destroyed) {
                    TextView empty = activity.empty;
                    if (empty == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("empty");
                        throw null;
                    }
                    empty.setText(R.string.album_permission);
                }
                return;
            }
        }
    }
}
