/*
 * Handles the OK button of the rename dialog: it trims the typed suffix, validates it, and only
 * then starts the rename and closes the dialog. A name passes when the suffix is non-empty, holds
 * no ISO control or format characters, and prefix plus suffix fits in 250 UTF-8 bytes. Otherwise
 * the dialog stays open with an error on the field. A valid name goes to the session's worker
 * together with a SaveDeviceNameTask that carries the shared name holders, preferences, label and
 * device id.
 */
package app.pairing;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DeviceNameSaveClickListener implements View.OnClickListener {
    public final EditText input;
    public final String namePrefix;
    public final HostFragment owner;
    public final AlertDialog dialog;
    public final Ref.ObjectRef<String> nameSuffix;
    public final Ref.ObjectRef<String> deviceName;
    public final SharedPreferences preferences;
    public final TextView identityLabel;
    public final String deviceId;

    public DeviceNameSaveClickListener(AlertDialog alertDialog, SharedPreferences sharedPreferences, EditText editText, TextView textView, HostFragment baseTabActivity, String string, String string2, Ref.ObjectRef<String> objectRef, Ref.ObjectRef<String> objectRef2) {
        this.input = editText;
        this.namePrefix = string;
        this.owner = baseTabActivity;
        this.dialog = alertDialog;
        this.nameSuffix = objectRef;
        this.deviceName = objectRef2;
        this.preferences = sharedPreferences;
        this.identityLabel = textView;
        this.deviceId = string2;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences sharedPreferences = this.preferences;
        EditText editText = this.input;
        Intrinsics.checkNotNullParameter(editText, "$input");
        String string = this.namePrefix;
        Intrinsics.checkNotNullParameter(string, "$namePrefix");
        HostFragment baseTabActivity = this.owner;
        Intrinsics.checkNotNullParameter(baseTabActivity, "this$0");
        Ref.ObjectRef<String> suffixRef = this.nameSuffix;
        Intrinsics.checkNotNullParameter(suffixRef, "$nameSuffix");
        Ref.ObjectRef<String> objectRef = this.deviceName;
        Intrinsics.checkNotNullParameter(objectRef, "$deviceName");
        TextView textView = this.identityLabel;
        Intrinsics.checkNotNullParameter(textView, "$identityLabel");
        String string2 = this.deviceId;
        Intrinsics.checkNotNullParameter(string2, "$deviceId");
        // Leading and trailing whitespace is dropped before any check, so input made only of
        // spaces counts as empty.
        String string3 = StringsKt.trim(this.input.getText().toString()).toString();
        // The full name is built before validation because the byte limit covers prefix plus
        // suffix, not the suffix alone.
        String string4 = string + string3;
        boolean bl2 = string3.length() == 0;
        if (!bl2) {
            // Reject control and format characters
            boolean bl4 = false;
            for (int i = 0; i < string3.length(); ++i) {
                char c = string3.charAt(i);
                bl2 = Character.isISOControl(c);
                boolean bl5 = true;
                // Character.getType value 16 is Character.FORMAT. Characters such as a zero-width
                // joiner are rejected along with control codes like tab or newline.
                if (!bl2 && Character.getType(c) != 16) {
                    bl5 = false;
                }
                if (!bl5) continue;
                bl4 = true;
                break;
            }
            if (!bl4) {
                byte[] byArray = string4.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(byArray, "this as java.lang.String).getBytes(charset)");
                int n = byArray.length;
                // The limit counts bytes, not characters. For example, a 6-byte prefix plus 40
                // three-byte characters is 126 bytes and passes, while any total above 250 falls
                // through to the error.
                if (n <= 250) {
                    ClientSession sessionRef = baseTabActivity.session;
                    // Without a session nothing is sent, but the dialog still closes.
                    if (sessionRef != null) {
                        SaveDeviceNameTask saveTask = new SaveDeviceNameTask(suffixRef, string3, objectRef, string4, sharedPreferences, textView, baseTabActivity, string2);
                        String nameToSave = string4;
                        // The rename work runs on the session's worker rather than the click
                        // thread, and the save task is passed in with the full name.
                        sessionRef.executeOnWorker(new RenameTask(sessionRef, nameToSave, saveTask));
                    }
                    this.dialog.dismiss();
                    return;
                }
            }
        }
        // Every rejected input ends here. The dialog stays open because only the success path
        // calls dismiss.
        editText = this.input;
        editText.setError(this.owner.getString(R.string.invalid_device_name));
    }
}
