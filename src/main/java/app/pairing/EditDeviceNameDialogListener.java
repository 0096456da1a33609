/*
 * Runs once the rename dialog is on screen. It replaces the OK button's click handler with a
 * DeviceNameSaveClickListener built from the same dialog, field, prefix, holders, preferences,
 * label and device id. This must happen in onShow because AlertDialog creates its buttons only
 * when shown, so getButton would return null earlier. The Cancel button keeps its default
 * behaviour.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class EditDeviceNameDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final String namePrefix;
    public final HostFragment owner;
    public final Ref.ObjectRef<String> nameSuffix;
    public final Ref.ObjectRef<String> deviceName;
    public final SharedPreferences preferences;
    public final TextView identityLabel;
    public final String deviceId;

    public EditDeviceNameDialogListener(AlertDialog alertDialog, SharedPreferences sharedPreferences, EditText editText, TextView textView, HostFragment baseTabActivity, String string, String string2, Ref.ObjectRef<String> objectRef, Ref.ObjectRef<String> objectRef2) {
        this.dialog = alertDialog;
        this.input = editText;
        this.namePrefix = string;
        this.owner = baseTabActivity;
        this.nameSuffix = objectRef;
        this.deviceName = objectRef2;
        this.preferences = sharedPreferences;
        this.identityLabel = textView;
        this.deviceId = string2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        SharedPreferences sharedPreferences = this.preferences;
        EditText editText = this.input;
        // Each captured value is checked for null first, so a missing one fails here before the
        // button is touched.
        Intrinsics.checkNotNullParameter(editText, "$input");
        String string = this.namePrefix;
        Intrinsics.checkNotNullParameter(string, "$namePrefix");
        HostFragment baseTabActivity = this.owner;
        Intrinsics.checkNotNullParameter(baseTabActivity, "this$0");
        Ref.ObjectRef<String> objectRef = this.nameSuffix;
        Intrinsics.checkNotNullParameter(objectRef, "$nameSuffix");
        Ref.ObjectRef<String> objectRef2 = this.deviceName;
        Intrinsics.checkNotNullParameter(objectRef2, "$deviceName");
        TextView textView = this.identityLabel;
        Intrinsics.checkNotNullParameter(textView, "$identityLabel");
        String string2 = this.deviceId;
        Intrinsics.checkNotNullParameter(string2, "$deviceId");
        // Index -1 passed to getButton below is DialogInterface.BUTTON_POSITIVE, the OK button set
        // up when the dialog was built.
        AlertDialog alertDialog = this.dialog;
        // Replace the default positive handler so the dialog stays open on invalid input
        alertDialog.getButton(-1).setOnClickListener(new DeviceNameSaveClickListener(alertDialog, sharedPreferences, editText, textView, baseTabActivity, string, string2, objectRef, objectRef2));
    }
}
