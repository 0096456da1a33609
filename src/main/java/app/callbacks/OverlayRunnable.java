package app.callbacks;

public final class OverlayRunnable implements Runnable {
    public final int type;
    public final FeedbackHelper helper;
    public OverlayRunnable(FeedbackHelper helper_, int type_) {
        this.type = type_;
        this.helper = helper_;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                FeedbackHelper feedbackHelper_ = this.helper;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(feedbackHelper_, "this$0");
                // Type 0 lifts the suppression and redraws at once instead of waiting for the next
                // tick.
                feedbackHelper_.suppressed = false;
                feedbackHelper_.refresh();
                break;
            default:
                FeedbackHelper feedbackHelper_2 = this.helper;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(feedbackHelper_2, "this$0");
                android.content.Context context = feedbackHelper_2.context;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
                // The OR forces full opacity, so a stored 0x00ff0000 becomes 0xffff0000. The
                // resource color is used when no preference is saved.
                feedbackHelper_2.indicatorColor = context.getSharedPreferences("playback", 0).getInt("captureIndicatorColor", context.getResources().getColor(com.selvivia.src.R.color.selvivia_capture_indicator)) | 0xff000000;
                break;
        }
    }
}
