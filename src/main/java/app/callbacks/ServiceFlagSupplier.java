package app.callbacks;

import com.selvivia.src.MediaCastService;

import kotlin.jvm.functions.Function0;

/**
 * Reads the service's running flag on every call, so the capture loop ends once the cast stops.
 */
public final class ServiceFlagSupplier implements Function0<Boolean> {
    public final MediaCastService service;

    public ServiceFlagSupplier(MediaCastService service) {
        this.service = service;
    }

    @Override
    public Boolean invoke() {
        return this.service.running;
    }
}
