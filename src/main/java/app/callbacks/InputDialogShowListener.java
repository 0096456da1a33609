/*
 * Runs when the dialog is shown and attaches a ClickAction in mode 0 to its positive button. The
 * ClickAction is built from the text input, the exchange activity and the dialog itself, so the
 * action can read the input and decide for itself when to close. AlertDialog buttons exist only
 * once the dialog is shown, which is why the wiring happens in the show listener.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;
import com.selvivia.src.FileExchangeActivity;

public final class InputDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final FileExchangeActivity activity;

    public InputDialogShowListener(AlertDialog alertDialog, EditText editText, FileExchangeActivity fileExchangeActivity) {
        this.dialog = alertDialog;
        this.input = editText;
        this.activity = fileExchangeActivity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        EditText editText = this.input;
        Intrinsics.checkNotNullParameter(editText, "$input");
        FileExchangeActivity fileExchangeActivity = this.activity;
        Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
        AlertDialog alertDialog = this.dialog;
        // Replaces the positive button handler so the dialog is not closed automatically.
        alertDialog.getButton(-1).setOnClickListener(new ClickAction(editText, fileExchangeActivity, alertDialog, 0));
    }
}
