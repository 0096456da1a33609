package app.callbacks;

import com.selvivia.src.AlbumPickerActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.Grouping;

/**
 * Groups media entries by their album id.
 */
public final class BucketGrouping implements Grouping<AlbumPickerActivity.Entry, String> {
    public final List<AlbumPickerActivity.Entry> items;

    public BucketGrouping(List<AlbumPickerActivity.Entry> items) {
        this.items = items;
    }

    @Override
    public Iterator<AlbumPickerActivity.Entry> sourceIterator() {
        return this.items.iterator();
    }

    @Override
    public String keyOf(AlbumPickerActivity.Entry element) {
        return element.albumId;
    }
}
