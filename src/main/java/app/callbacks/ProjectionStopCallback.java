package app.callbacks;

import android.media.projection.MediaProjection;

import com.selvivia.src.MediaCastService;

/**
 * The user or the system revoked the screen capture: the cast stops.
 */
public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final MediaCastService service;

    public ProjectionStopCallback(MediaCastService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        this.service.stopCast();
    }
}
