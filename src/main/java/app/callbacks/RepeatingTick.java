package app.callbacks;

public final class RepeatingTick implements Runnable {
    public final FeedbackHelper owner;

    public RepeatingTick(FeedbackHelper feedbackHelper) {
        this.owner = feedbackHelper;
    }

    @Override
    public final void run() {
        FeedbackHelper feedbackHelper = this.owner;
        // Reschedules itself every second while running. Clearing running ends the loop at the
        // next tick.
        if (feedbackHelper.running) {
            feedbackHelper.refresh();
            feedbackHelper.handler.postDelayed(this, 1000L);
        }
    }
}
