/*
 * Runnable that performs one of two deferred UI updates on a FileExchangeActivity, picked by the
 * action code given at construction. Both paths return without touching any view once the
 * activity's destroyed flag is set. Both throw if a view field they need was never assigned.
 */
package app.callbacks;

import android.view.View;
import android.widget.ScrollView;

import com.selvivia.src.FileExchangeActivity;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredUiAction implements Runnable {
    /**
     * Action code. Only 0 is matched explicitly, so any other value, for example 1, takes the
     * scroll path.
     */
    public final int action;
    public final FileExchangeActivity this$0;

    public DeferredUiAction(FileExchangeActivity fileExchangeActivity, int i) {
        this.action = i;
        this.this$0 = fileExchangeActivity;
    }

    // 0 stops the refresh indicator, anything else scrolls to the device area
    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        FileExchangeActivity fileExchangeActivity = this.this$0;
        switch (action) {
            case 0: {
                Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
                // Skipped when the activity is marked destroyed, so a late run never touches its
                // views.
                if (!fileExchangeActivity.destroyed) {
                    androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = fileExchangeActivity.refreshLayout;
                    if (refresh == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("refresh");
                        throw null;
                    }
                    refresh.setRefreshing(false);
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
                if (fileExchangeActivity.destroyed) {
                    return;
                }
                ScrollView scrollView = fileExchangeActivity.scrollView;
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
                View view = fileExchangeActivity.deviceArea;
                if (view != null) {
                    // Animated scroll to deviceArea's top offset within its parent; the horizontal
                    // position is fixed at 0.
                    scrollView.smoothScrollTo(0, view.getTop());
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("deviceArea");
                    throw null;
                }
                return;
            }
        }
    }
}
