/*
 * Handles clicks on the album picker screen, and the mode passed at construction picks the
 * behaviour. Mode 0 returns the current selection to the caller and finishes the activity. The
 * selection goes back as two string lists: the keys of the activity's selected map under "uris",
 * and each entry's mime under "mimes". Any other mode dismisses the activity's dialog if one is
 * set.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import com.selvivia.src.AlbumPickerActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public final class AlbumPickerClickListener implements View.OnClickListener {
    public final int mode;
    public final AlbumPickerActivity activity;

    public AlbumPickerClickListener(AlbumPickerActivity albumPickerActivity, int mode) {
        this.mode = mode;
        this.activity = albumPickerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                AlbumPickerActivity albumPickerActivity2 = this.activity;
                int defaultIndex2 = AlbumPickerActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(albumPickerActivity2, "this$0");
                LinkedHashMap linkedHashMap = albumPickerActivity2.selected;
                // Keys and values are read from the same LinkedHashMap, so both lists share
                // insertion order and index i of "uris" matches index i of "mimes".
                Intent putStringArrayListExtra = new Intent().putStringArrayListExtra("uris", new ArrayList<>(linkedHashMap.keySet()));
                Collection<AlbumPickerActivity.Entry> values = linkedHashMap.values();
                Intrinsics.checkNotNullExpressionValue(values, "selected.values");
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(values, 10));
                for (AlbumPickerActivity.Entry entry : values) {
                    arrayList.add(entry.mime);
                }
                // -1 is Activity.RESULT_OK; the intent built above carries both lists back to the
                // caller.
                albumPickerActivity2.setResult(-1, putStringArrayListExtra.putStringArrayListExtra("mimes", new ArrayList<>(arrayList)));
                albumPickerActivity2.finish();
                return;
            default:
                AlbumPickerActivity albumPickerActivity = this.activity;
                int defaultIndex = AlbumPickerActivity.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(albumPickerActivity, "this$0");
                Dialog dialog = albumPickerActivity.dialog;
                // A null dialog leaves the click with no effect.
                if (dialog != null) {
                    dialog.dismiss();
                    return;
                }
                return;
        }
    }
}
