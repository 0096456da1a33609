/*
 * Handles a checkbox toggle. The integer kind chooses the branch, and target holds what that
 * branch needs: an Activity for the album flag, a SharedPreferences for autoPair, or an EditText
 * holding a port. If kind and target don't match, the cast in that branch throws
 * ClassCastException.
 */
package app.pairing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** Checkbox listener; {@code kind} selects which setting the toggle updates. */
public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public PreferenceToggleListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                Activity activity = (Activity) target;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                FileSaver.INSTANCE.getClass();
                // The flag goes into the preferences FileSaver returns for this activity, and
                // apply() writes it asynchronously.
                FileSaver.getPreferences(activity).edit().putBoolean("album", isChecked).apply();
                return;
            case 1:
                SharedPreferences preferences = (SharedPreferences) target;
                preferences.edit().putBoolean("autoPair", isChecked).apply();
                return;
            // Every kind other than 0 and 1 lands here.
            default:
                EditText port = (EditText) target;
                Intrinsics.checkNotNullParameter(port, "$port");
                // Switch between the default ports 21 and 990 unless a custom port was entered.
                List<String> ftpDefaultPorts = kotlin.collections.CollectionsKt.listOf(new String[]{"21", "990"});
                // For example, "21" becomes "990" when checked, and "990" becomes "21" when
                // unchecked. A custom value such as "2121" is left untouched.
                if (ftpDefaultPorts.contains(port.getText().toString())) {
                    port.setText(isChecked ? "990" : "21");
                    return;
                }
                return;
        }
    }
}
