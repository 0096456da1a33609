package app.callbacks;

public final class PulseAnimationRunnable implements Runnable {
    public final FeedbackHelper owner;

    public PulseAnimationRunnable(FeedbackHelper feedbackHelper) {
        this.owner = feedbackHelper;
    }

    @Override
    public final void run() {
        FeedbackHelper feedbackHelper = this.owner;
        if (feedbackHelper.running) {
            // alpha swings between 80 and 255 over a 2.4 s cycle
            int sin = (int) ((((1 - Math.cos(((android.os.SystemClock.uptimeMillis() - feedbackHelper.animationStart) % 2400L) * 2 * 3.141592653589793 / 2400)) * 175) / 2) + 80);
            FeedbackHelper.IndicatorView indicatorView = feedbackHelper.indicatorView;
            if (indicatorView != null) {
                indicatorView.color = feedbackHelper.indicatorColor;
                indicatorView.alpha = sin;
                indicatorView.invalidate();
            }
            // The static listener receives the same color and alpha as the view, even when no view
            // is attached.
            kotlin.jvm.functions.Function2<Integer, Integer, kotlin.Unit> function2 = FeedbackHelper.pulseListener;
            if (function2 != null) {
                function2.invoke(Integer.valueOf(feedbackHelper.indicatorColor), Integer.valueOf(sin));
            }
            // A 40 ms step gives about 25 updates per second. The loop stops once running is
            // false.
            feedbackHelper.handler.postDelayed(this, 40L);
        }
    }
}
