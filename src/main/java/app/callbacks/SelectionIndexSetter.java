/*
 * Applies a chosen sort mode in the storage explorer. The number received becomes sortMode and is
 * persisted through savePreferences, then the UI is refreshed to show the new order. Anything that
 * is not a Number fails the cast.
 */
package app.callbacks;

import com.selvivia.src.RemoteStorageExplorerActivity;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SelectionIndexSetter extends Lambda implements Function1 {
    public final RemoteStorageExplorerActivity activity;

    public SelectionIndexSetter(RemoteStorageExplorerActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = ((Number) obj).intValue();
        activity.sortMode = i;
        activity.savePreferences();
        activity.refreshUi();
        return kotlin.Unit.INSTANCE;
    }

}
