package app.callbacks;

import com.selvivia.src.MainActivity;


import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

/** Type 0 advances MainActivity's send queue; the other types forward two ints to the WebRTC helpers. */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final int firstArg;
    public final int secondArg;

    public DispatchRunnable(int firstArg_, int secondArg_, int type_, Object target_) {
        this.type = type_;
        this.target = target_;
        this.firstArg = firstArg_;
        this.secondArg = secondArg_;
    }

    /**
     * This constructor always makes a type 0 runnable, so target must be a MainActivity.
     */
    public DispatchRunnable(int firstArg_, MainActivity activity, int secondArg_) {
        this.type = 0;
        this.firstArg = firstArg_;
        this.target = activity;
        this.secondArg = secondArg_;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                int generation = firstArg;
                MainActivity activity_ = (MainActivity) target;
                int i = secondArg;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_, "this$0");
                // Advances only if nothing changed since posting: same generation, no active
                // transfer, queue mode on, same index, activity alive. A stale post does nothing.
                if (generation == activity_.transferGeneration && activity_.transferId.length() == 0
                        && activity_.queueMode && activity_.queueIndex == i && !activity_.destroyed2) {
                    activity_.sendQueueItem(i + 1);
                }
                return;
            }
            case 1:
                ((SurfaceTextureHelper) target).setTextureSize(firstArg, secondArg);
                return;
            // Any type other than 0 or 1 lands here, so target must be a SurfaceViewRenderer.
            default:
                ((SurfaceViewRenderer) target).onFrameResolutionChanged(firstArg, secondArg, 0);
                return;
        }
    }
}
