package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders saved storages by name, ignoring case: both names are lowercased with Locale.ROOT, so
 * the order is the same in every UI language.
 */
public final class LowerCaseComparator implements Comparator<RemoteStorageDockerActivity.SavedStorage> {

    @Override
    public int compare(RemoteStorageDockerActivity.SavedStorage a, RemoteStorageDockerActivity.SavedStorage b) {
        return a.name.toLowerCase(Locale.ROOT).compareTo(b.name.toLowerCase(Locale.ROOT));
    }
}
