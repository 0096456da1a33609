/*
 * Spinner listener that saves the chosen position as the mode preference. When the position
 * differs from the stored mode, it first resets the activity's selected ids so they hold only the
 * current media item, if there is one.
 */
package com.selvivia.src;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ModeSelectedListener implements AdapterView.OnItemSelectedListener {

    public final MainActivity activity;

    public ModeSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // This check runs before the write below, so the stored value is still the previous mode;
        // choosing the same mode again leaves the selection alone.
        if (activity.getPrefs().getInt("mode", 0) != position) {
            Set selectedIds = activity.selectedIds;
            selectedIds.clear();
            List<MainActivity.MediaItem> mediaItems = activity.mediaItems;
            // getOrNull returns null when selectedIndex is negative or past the end, which leaves
            // the set empty.
            MainActivity.MediaItem item = (MainActivity.MediaItem) CollectionsKt.getOrNull(
                    mediaItems, activity.selectedIndex);
            if (item != null) {
                selectedIds.add(item.id);
            }
        }
        activity.getPrefs().edit().putInt("mode", position).apply();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
