package app.callbacks;

import com.selvivia.src.AlbumPickerActivity;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Newest entry first by date added. Equal dates compare as equal, so a stable sort keeps their
 * order from the query.
 */
public final class MediaEntryOrder<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues(Long.valueOf(((AlbumPickerActivity.Entry) b).date),
                Long.valueOf(((AlbumPickerActivity.Entry) a).date));
    }
}
