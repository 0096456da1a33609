package app.callbacks;

import android.app.AlertDialog;
import android.widget.TextView;

import app.transfer2.LoadingDotsView;

public final class StorageErrorCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final AlertDialog dialog;
    public final LoadingDotsView container;
    public final TextView errorText;

    public StorageErrorCallback(AlertDialog alertDialog, LoadingDotsView container, TextView textView) {
        super(0);
        this.dialog = alertDialog;
        this.container = container;
        this.errorText = textView;
    }

    @Override
    public final Object invoke() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog.isShowing()) {
            // 8 is GONE and 0 is VISIBLE: the loading dots are hidden and the error text is shown.
            this.container.setVisibility(8);
            TextView textView = this.errorText;
            textView.setVisibility(0);
            textView.setText(com.selvivia.src.R.string.storage_error);
        }
        return kotlin.Unit.INSTANCE;
    }
}
