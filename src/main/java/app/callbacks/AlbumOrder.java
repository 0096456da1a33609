package app.callbacks;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders (album id, album name) pairs by album name.
 */
public final class AlbumOrder<T> implements Comparator<T> {
    @Override
    public final int compare(T a, T b) {
        return ComparisonsKt.compareValues((String) ((Pair<?, ?>) a).getSecond(), (String) ((Pair<?, ?>) b).getSecond());
    }
}
