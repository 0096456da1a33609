/*
 * Attaches a DialogButtonListener to a dialog's positive button once the dialog is shown, since
 * AlertDialog.getButton returns the button only after show. Setting the click listener directly
 * replaces the dialog's own handler, which is why rejected input can leave the dialog open. Kind 0
 * wires the colour callback; every other kind wires button kind 1, the session text send.
 */
package app.transfer2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selvivia.src.MainActivity;

import java.io.Serializable;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    /**
     * payload must be a Function1 for kind 0 and a session id String for any other kind.
     */
    public DialogShowListener(int kind, AlertDialog dialog, MainActivity context, EditText input, Serializable payload) {
        this.kind = kind;
        this.dialog = dialog;
        this.input = input;
        this.context = context;
        this.payload = payload;
    }

    public final int kind;
    public final AlertDialog dialog;
    public final EditText input;
    public final Context context;
    public final Object payload;


    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: {
                kotlin.jvm.functions.Function1 selected = (kotlin.jvm.functions.Function1) payload;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new DialogButtonListener(0, dialog, context, input, selected)
                );
                return;
            }
            default: {
                MainActivity activity1 = (MainActivity) context;
                String session1 = (String) payload;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new DialogButtonListener(1, dialog, activity1, input, session1)
                );
                return;
            }
        }
    }
}
