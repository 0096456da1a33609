/*
 * Runs when a storage dialog operation reports an error. If the dialog is still showing, it
 * re-enables the positive button (getButton(-1)) and shows the storage_error text. A dismissed
 * dialog is left untouched.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DialogErrorAction extends Lambda<Unit> implements Function0<Unit> {
    public final AlertDialog dialog;
    public final TextView statusView;
    public DialogErrorAction(AlertDialog dialog, TextView statusView) {
        super(0);
        this.dialog = dialog;
        this.statusView = statusView;
    }
    @Override
    public final Unit invoke() {
        boolean showing = this.dialog.isShowing();

        if (showing) {
            Button button = this.dialog.getButton(-1);
            button.setEnabled(true);
            this.statusView.setText(R.string.storage_error);
        }
        return Unit.INSTANCE;
    }
}
