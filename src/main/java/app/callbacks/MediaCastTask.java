/*
 * Bundles several cast-service callbacks into one Runnable, chosen by mode, and each checks the
 * service before acting. Mode 0 is a write watchdog that closes the client socket once a write has
 * been pending too long. Modes 1 and 3 both refresh the media session while the service is
 * running. Mode 2 refreshes the foreground notification with true. Every other mode refreshes it
 * with false and shows a long toast saying audio casting failed. Every mode except the watchdog
 * does nothing once running is false.
 */
package app.callbacks;

import android.os.SystemClock;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import com.selvivia.src.MediaCastService;
import com.selvivia.src.R;

import java.net.Socket;

public final class MediaCastTask implements Runnable {
    public final int mode;
    public final MediaCastService service;

    public MediaCastTask(MediaCastService mediaCastService, int mode) {
        this.mode = mode;
        this.service = mediaCastService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MediaCastService mediaCastService = this.service;
                Intrinsics.checkNotNullParameter(mediaCastService, "this$0");
                // Closes the client socket when a write has been pending for more than three seconds.
                long startedAt = mediaCastService.writeStartedAt;
                // writeStartedAt 0 means no write is pending. Otherwise, for example, a start at
                // 10000 ms checked at 13500 ms gives 3500 > 3000 and the socket is closed. Checked
                // at 12900 ms the gap is 2900 and nothing happens.
                if (startedAt != 0 && SystemClock.elapsedRealtime() - startedAt > 3000) {
                    try {
                        Socket socket2 = mediaCastService.clientSocket;
                        if (socket2 != null) {
                            // Closing the socket makes a write blocked on it throw, which releases
                            // the stalled writer.
                            socket2.close();
                            Unit unit = Unit.INSTANCE;
                        }
                    } catch (Throwable unused) {
                    }
                }
                return;
            case 1:
                MediaCastService mediaCastService2 = this.service;
                Intrinsics.checkNotNullParameter(mediaCastService2, "this$0");
                // A stopped service skips the refresh, so a late post after shutdown has no
                // effect.
                if (mediaCastService2.running) {
                    mediaCastService2.getSessionHelper().update();
                    return;
                }
                return;
            case 2:
                MediaCastService mediaCastService3 = this.service;
                Intrinsics.checkNotNullParameter(mediaCastService3, "this$0");
                if (mediaCastService3.running) {
                    mediaCastService3.startForegroundNotification(true);
                    return;
                }
                return;
            case 3:
                MediaCastService mediaCastService4 = this.service;
                Intrinsics.checkNotNullParameter(mediaCastService4, "this$0");
                if (mediaCastService4.running) {
                    mediaCastService4.getSessionHelper().update();
                    return;
                }
                return;
            default:
                MediaCastService mediaCastService5 = this.service;
                Intrinsics.checkNotNullParameter(mediaCastService5, "this$0");
                // The notification refresh and the toast both happen only while the service is
                // still running.
                if (mediaCastService5.running) {
                    mediaCastService5.startForegroundNotification(false);
                    Toast.makeText(mediaCastService5, R.string.cast_audio_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
        }
    }
}
