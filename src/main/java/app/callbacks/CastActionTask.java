/*
 * Starts one of three long-running loops on a cast service, chosen by kind. Kinds 0 to 2 run the
 * capture loop, kinds 3 to 5 run the encoder loop, and 6, 7 or any other value runs the sender
 * loop. Every kind passes the same service and BooleanRef.
 */
package app.callbacks;

import com.selvivia.src.MediaCastService;

public final class CastActionTask implements Runnable {
    public final int kind;
    public final MediaCastService service;
    /**
     * A mutable holder rather than a plain boolean, so the loop and whoever created this task read
     * and write the same flag.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef action;
    public CastActionTask(MediaCastService service, kotlin.jvm.internal.Ref.BooleanRef action, int kind) {
        this.kind = kind;
        this.service = service;
        this.action = action;
    }
    @Override
    public final void run() {
        // Kinds within a group behave identically. Only the group decides which loop runs.
        switch (this.kind) {
            case 0: {
                MediaCastService.captureLoop(this.service, this.action);
                break;
            }
            case 1: {
                MediaCastService.captureLoop(this.service, this.action);
                break;
            }
            case 2: {
                MediaCastService.captureLoop(this.service, this.action);
                break;
            }
            case 3: {
                MediaCastService.encoderLoop(this.service, this.action);
                break;
            }
            case 4: {
                MediaCastService.encoderLoop(this.service, this.action);
                break;
            }
            case 5: {
                MediaCastService.encoderLoop(this.service, this.action);
                break;
            }
            case 6: {
                MediaCastService.senderLoop(this.service, this.action);
                break;
            }
            case 7: {
                MediaCastService.senderLoop(this.service, this.action);
                break;
            }
            default: {
                MediaCastService.senderLoop(this.service, this.action);
                break;
            }
        }
    }
}
