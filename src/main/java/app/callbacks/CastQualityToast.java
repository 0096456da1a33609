/*
 * Runs after a cast quality choice. While the service is running, it refreshes the foreground
 * notification. It shows a long toast when the chosen option is below the configured mirror
 * settings. When the service has stopped, nothing happens.
 */
package app.callbacks;

import android.widget.Toast;

import app.media.codec.CastSettings;
import app.media.codec.CastVideoOption;

import com.selvivia.src.MediaCastService;
import com.selvivia.src.R;

public final class CastQualityToast implements Runnable {
    public final MediaCastService service;
    public final boolean enabled;
    public final CastVideoOption selected;
    public CastQualityToast(MediaCastService service, boolean enabled, CastVideoOption selected) {
        this.service = service;
        this.enabled = enabled;
        this.selected = selected;
    }
    @Override
    public final void run() {
        final MediaCastService service = this.service;
        // The enabled flag is passed on as the notification's audio argument.
        boolean hasAudio = this.enabled;
        final CastVideoOption selected = this.selected;
        boolean running = service.running;
        if (running) {
            service.startForegroundNotification(hasAudio);
            // Either value falling short is enough. For example, with 1080 and 60 configured and
            // 720 at 60 chosen, the toast shows 720 and 60.
            boolean requestedFallback = selected.resolution < CastSettings.getMirrorHeight(service) || selected.fps < CastSettings.getMirrorFps(service);
            if (requestedFallback) {
                String requested = service.getString(R.string.rpp_cast_quality_fallback, Integer.valueOf(selected.resolution), Integer.valueOf(selected.fps));
                Toast.makeText(service, requested, Toast.LENGTH_LONG).show();
            }
        }
    }
}
