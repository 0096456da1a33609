/*
 * Reacts to an anonymous-access toggle on a storage form by locking or unlocking the user and
 * password fields, and resets their text when anonymous access is switched on.
 */
package app.callbacks;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.selvivia.src.RemoteStorageDockerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class AuthToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final EditText userInput;

    public final EditText passwordInput;

    public final String protocol;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean anonymous) {
        int i = RemoteStorageDockerActivity.DEFAULT_INDEX;
        EditText editText = userInput;
        Intrinsics.checkNotNullParameter(editText, "$user");
        EditText editText2 = passwordInput;
        Intrinsics.checkNotNullParameter(editText2, "$password");
        String str = protocol;
        Intrinsics.checkNotNullParameter(str, "$protocol");
        boolean z = !anonymous;
        editText.setEnabled(z);
        editText2.setEnabled(z);
        // Turning anonymous off only re-enables the fields and leaves their text as it is; turning
        // it on sets the user to "anonymous" (or to empty for "smb") and clears the password.
        if (anonymous) {
            editText.setText(Intrinsics.areEqual(str, "smb") ? "" : "anonymous");
            editText2.setText("");
        }
    }

    public AuthToggleListener(EditText editText, EditText editText2, String str) {
        this.userInput = editText;
        this.passwordInput = editText2;
        this.protocol = str;
    }
}
