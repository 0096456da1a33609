/*
 * Runs when the send-text dialog closes, however it was closed. It saves the typed text to
 * draftText, which the next send-text dialog loads back, and clears activity.dialog so a new
 * dialog may open.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selvivia.src.MainActivity;
import kotlin.jvm.internal.Intrinsics;


public final class InputDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final EditText input;

    public InputDismissListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity activity = this.activity;
        EditText input = this.input;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(input, "$input");
        activity.draftText = input.getText().toString();
        activity.dialog = null;
    }

}
