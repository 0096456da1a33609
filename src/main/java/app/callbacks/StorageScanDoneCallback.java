package app.callbacks;

import android.app.AlertDialog;
import android.widget.TextView;

import app.transfer2.LoadingDotsView;

public final class StorageScanDoneCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final AlertDialog dialog;
    public final LoadingDotsView container;
    public final TextView emptyText;
    public final kotlin.jvm.internal.Ref.IntRef state;

    public StorageScanDoneCallback(AlertDialog alertDialog, LoadingDotsView container, TextView textView, kotlin.jvm.internal.Ref.IntRef intHolder) {
        super(1);
        this.dialog = alertDialog;
        this.container = container;
        this.emptyText = textView;
        this.state = intHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((kotlin.Unit) obj, "it");
        AlertDialog alertDialog = this.dialog;
        // The dialog may be dismissed before the scan ends. In that case its views are left alone.
        if (alertDialog.isShowing()) {
            this.container.setVisibility(8);
            TextView textView = this.emptyText;
            // 0 is VISIBLE and 8 is GONE. The empty text shows only while state.b is still 0.
            textView.setVisibility(state.element == 0 ? 0 : 8);
            textView.setText(com.selvivia.src.R.string.storage_scan_empty);
        }
        return kotlin.Unit.INSTANCE;
    }
}
