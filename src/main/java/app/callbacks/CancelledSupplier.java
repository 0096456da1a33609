package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Tells a LAN scan and its probes to stop: true once the scan's own flag is set (its dialog was
 * dismissed or a newer scan started) or the activity was destroyed.
 */
public final class CancelledSupplier extends Lambda<Boolean> implements Function0<Boolean> {
    public final AtomicBoolean cancelled;
    public final RemoteStorageDockerActivity activity;

    public CancelledSupplier(AtomicBoolean cancelled, RemoteStorageDockerActivity activity) {
        super(0);
        this.cancelled = cancelled;
        this.activity = activity;
    }

    @Override
    public final Boolean invoke() {
        // The cast reads the base class flag that onDestroy sets.
        return cancelled.get() || ((BaseStorageActivity) activity).destroyed;
    }
}
