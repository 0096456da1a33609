/*
 * Removes one media item from the activity's list on a long press and brings playback, thumbnails
 * and the preview in line with the shorter list. The handler rebuilds the list without the item,
 * then takes one of two paths. When nothing is left, it stops the player, leaves fullscreen, hides
 * the preview, shows the empty-media status and clears the thumbnails. Otherwise it moves
 * currentIndex so it keeps pointing at the same item, or at a neighbour when the playing item was
 * removed. Either path ends with reloadMedia receiving the removed item.
 */
package app.callbacks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.Player;
import app.media.PlayerControlsView;
import app.pairing.HostFragment;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BatchItemLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    /**
     * Slot in activity.mediaItems captured when the listener is made; it is checked against the
     * list size on each press.
     */
    public final int position;

    public BatchItemLongClickListener(MainActivity activity, int p) {
        this.activity = activity;
        this.position = p;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        int index = this.position;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Out-of-range positions are ignored, but the press is still consumed, since every path
        // returns true.
        if (index >= 0 && index < activity.mediaItems.size()) {
            MainActivity.MediaItem removed = activity.mediaItems.get(index);
            // Must be read before currentIndex is changed below, because it decides whether
            // playback is stopped or restarted.
            boolean wasCurrent = index == activity.currentIndex;
            Iterable<MainActivity.MediaItem> iterable = activity.mediaItems;
            ArrayList<MainActivity.MediaItem> collection = new ArrayList<MainActivity.MediaItem>();
            int i = 0;
            for (Object element : iterable) {
                int idx = i + 1;
                // Guards against the counter wrapping past Integer.MAX_VALUE; a negative counter
                // raises an index overflow instead of copying.
                if (i >= 0) {
                    MainActivity.MediaItem item = (MainActivity.MediaItem) element;
                    if (i != index) collection.add(item);
                    i = idx;
                } else {
                    kotlin.collections.CollectionsKt.throwIndexOverflow();
                    throw null;
                }
            }
            activity.mediaItems = collection;
            if (activity.mediaItems.isEmpty()) {
                activity.transferGeneration++;
                // STOP is sent only when the removed item was the one playing.
                if (wasCurrent) activity.sendCommand("STOP", new JSONObject(), null);
                activity.currentTitle = "";
                activity.playbackActive = false;
                activity.currentIndex = -1;
                Player player = activity.player;
                // Each uninitialized player or view raises an exception instead of continuing, so
                // the reset below runs only once all of them are set up.
                if (player == null) Intrinsics.throwUninitializedPropertyAccessException("player");
                else {
                    player.stop();
                    PlayerControlsView panel = activity.panel;
                    if (panel == null) Intrinsics.throwUninitializedPropertyAccessException("panel");
                    else {
                        panel.exitFullscreen();
                        View previewArea = activity.previewArea;
                        if (previewArea == null) Intrinsics.throwUninitializedPropertyAccessException("previewArea");
                        else {
                            // 8 is View.GONE and the 0 below is View.VISIBLE, so the preview
                            // disappears and the empty-media message takes its place.
                            previewArea.setVisibility(8);
                            TextView statusText = activity.statusText;
                            if (statusText == null) Intrinsics.throwUninitializedPropertyAccessException("status");
                            else {
                                statusText.setText(R.string.media_empty);
                                View statusView = activity.statusText;
                                if (statusView == null) Intrinsics.throwUninitializedPropertyAccessException("status");
                                else {
                                    statusView.setVisibility(0);
                                    ViewGroup thumbnails = activity.thumbnails;
                                    if (thumbnails == null) Intrinsics.throwUninitializedPropertyAccessException("thumbnails");
                                    else {
                                        thumbnails.removeAllViews();
                                        // previousMedia is swapped for an empty list, and its old
                                        // contents are handed to reloadMedia together with the
                                        // removed item.
                                        List<MainActivity.MediaItem> oldItems = activity.previousMedia;
                                        activity.previousMedia = kotlin.collections.CollectionsKt.emptyList();

                                        activity.reloadMedia(kotlin.collections.CollectionsKt.listOf(removed), oldItems);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Example: with five items and index 4 playing, removing 4 leaves last index 3, so
            // min(4, 3) = 3. Removing 1 while 2 plays gives 1, which is the same item. Removing 3
            // while 2 plays leaves 2.
            if (wasCurrent) {
                index = Math.min(index, kotlin.collections.CollectionsKt.getLastIndex(activity.mediaItems));
            } else if (index < activity.currentIndex) {
                index = activity.currentIndex - 1;
            } else {
                index = activity.currentIndex;
            }
            activity.currentIndex = index;
            // Thumbnails are rebuilt only after currentIndex is settled, so they are built from
            // the final index.
            activity.rebuildThumbnails();
            // Only a removed current item restarts playback, on whatever item now sits at the
            // clamped index.
            if (wasCurrent) activity.playItem(activity.currentIndex);
            activity.reloadMedia(kotlin.collections.CollectionsKt.listOf(removed), kotlin.collections.CollectionsKt.emptyList());
            return true;
        }
        return true;
    }

}
