package app.callbacks;

public final class PendingShareClickListener implements android.view.View.OnClickListener {
    public final int type;
    public final com.selvivia.src.PendingShareActivity activity;
    public PendingShareClickListener(com.selvivia.src.PendingShareActivity activityRef, int type2) {
        this.type = type2;
        this.activity = activityRef;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Type 0 closes the screen, type 1 toggles the device list, and any other type collapses
        // it.
        switch (type) {
            case 0:
                com.selvivia.src.PendingShareActivity activity_ = activity;
                int i = com.selvivia.src.PendingShareActivity.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_, "this$0");
                activity_.finish();
                break;
            case 1:
                com.selvivia.src.PendingShareActivity activity_2 = activity;
                int i_2 = com.selvivia.src.PendingShareActivity.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_2, "this$0");
                android.view.View view_ = activity_2.deviceOverlay;
                if (view_ == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("deviceOverlay");
                    // Throwing null raises a NullPointerException when deviceOverlay was never
                    // set.
                    throw null;
                }
                // 0 is View.VISIBLE. Any hidden state, INVISIBLE or GONE, counts as collapsed and
                // so expands the list.
                boolean z_3 = view_.getVisibility() != 0 ? true : false;
                com.selvivia.src.PendingShareActivity activity_2_ = activity_2;
                activity_2_.setDeviceListExpanded(z_3);
                break;
            default:
                com.selvivia.src.PendingShareActivity activity_3 = activity;
                int i_3 = com.selvivia.src.PendingShareActivity.defaultIndex;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_3, "this$0");
                activity_3.setDeviceListExpanded(false);
                break;
        }
    }
}
