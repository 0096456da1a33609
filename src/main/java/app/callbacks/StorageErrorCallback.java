package app.callbacks;

import android.app.AlertDialog;
import android.widget.TextView;

import app.transfer2.LoadingDotsView;

public final class StorageErrorCallback extends u4.j_2 implements t4.a_2 {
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
    public final Object b() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog.isShowing()) {
            // 8 is GONE and 0 is VISIBLE: the loading dots are hidden and the error text is shown.
            this.container.setVisibility(8);
            TextView textView = this.errorText;
            textView.setVisibility(0);
            textView.setText(com.selvivia.src.R.string.storage_error);
        }
        return j4.e_2.a;
    }
}
