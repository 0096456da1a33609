/*
 * Runs as a no-argument Kotlin function that hands the imported media back to the main activity
 * and then reports failure. Each imported item is wrapped in a MediaItem with its registered id
 * and an empty string. The activity reloads with those items and a one-element file list holding
 * the media directory. The status label and a message are then both set to the media-failed text.
 */
package app.callbacks;

import android.widget.TextView;

import kotlin.collections.CollectionsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaRefreshTask extends Lambda implements Function0 {
    public final MainActivity activity;
    public final List<MainActivity.ImportedMedia> mediaList;
    public final File mediaDir;

    public MediaRefreshTask(MainActivity mainActivity, List<MainActivity.ImportedMedia> list, File file) {
        super(0);
        this.activity = mainActivity;
        this.mediaList = list;
        this.mediaDir = file;
    }

    @Override
    public final Object invoke() {
        List<MainActivity.ImportedMedia> list = this.mediaList;
        // The list is presized to the input size, with 10 used only when the size is unknown.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (MainActivity.ImportedMedia importedMedia : list) {
            arrayList.add(new MainActivity.MediaItem(importedMedia, importedMedia.registeredId, ""));
        }
        List mediaFiles = CollectionsKt.listOf(this.mediaDir);
        MainActivity mainActivity = this.activity;
        mainActivity.reloadMedia(arrayList, mediaFiles);
        TextView textView = mainActivity.statusText;
        // A null status label throws UninitializedPropertyAccessException naming "status", and
        // nothing more is shown.
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        textView.setText(R.string.media_failed);
        mainActivity.showMessage(R.string.media_failed);
        return Unit.INSTANCE;
    }
}
