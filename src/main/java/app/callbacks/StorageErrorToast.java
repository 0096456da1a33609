/*
 * A function that shows the short storage_error toast on the given activity and returns Unit.
 */
package app.callbacks;

import android.widget.Toast;

import com.selvivia.src.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class StorageErrorToast extends Lambda implements Function0 {

    @Override
    public final Object invoke() {
        // As with any Toast, call this on a thread with a Looper, normally the main thread.
        Toast.makeText(this.activity, R.string.storage_error, Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }

    public final BaseStorageActivity activity;

    public StorageErrorToast(BaseStorageActivity val) {
        super(0);
        this.activity = val;
    }
}
