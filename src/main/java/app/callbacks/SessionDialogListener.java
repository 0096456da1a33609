/*
 * Waits for a session dialog to be shown and then takes over its positive button. The dialog,
 * input field, activity, session and stream flag are handed to SessionUrlClickListener.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selvivia.src.MainActivity;


import kotlin.jvm.internal.Intrinsics;

public final class SessionDialogListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;

    public final boolean stream;

    public final EditText input;

    public final MainActivity activity;

    public final String session;

    /**
     * This runs in onShow because AlertDialog.getButton returns null until the dialog has been
     * created, and showing the dialog creates it.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        final boolean z = stream;
        final EditText editText = input;
        Intrinsics.checkNotNullParameter(editText, "$input");
        final MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        final String str = this.session;
        Intrinsics.checkNotNullParameter(str, "$session");
        final AlertDialog alertDialog = this.dialog;
        // A listener set directly on the button replaces the dialog's own click handling, so
        // SessionUrlClickListener decides what happens next.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SessionUrlClickListener(alertDialog, editText, mainActivity, str, z));
    }

    /**
     * Only stores its arguments. Nothing happens until the dialog is shown, so this listener must
     * be registered before show is called.
     */
    public SessionDialogListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity, String str, boolean z) {
        this.dialog = alertDialog;
        this.stream = z;
        this.input = editText;
        this.activity = mainActivity;
        this.session = str;
    }
}
