/*
 * Handles the positive button of three kinds of text-input dialog; kind picks the branch and
 * payload carries what that branch needs. Kind 0 parses a hex colour and hands it to a callback.
 * Kind 1 sends typed text for a MainActivity session. Any other kind saves a trimmed storage name
 * in a RemoteStorageDockerActivity's preferences. Each branch dismisses the dialog only on
 * success.
 */
package app.transfer2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import org.json.JSONObject;

import selvivia.common.AppHelpers;

public final class DialogButtonListener implements View.OnClickListener {
    /**
     * context and payload must match kind: a Function1 payload for 0, a MainActivity with a
     * session id string for 1, and a RemoteStorageDockerActivity with a SavedStorage otherwise. A
     * mismatch throws ClassCastException on click.
     */
    public DialogButtonListener(int kind, AlertDialog dialog, Context context, EditText input, Object payload) {
        this.kind = kind;
        this.input = input;
        this.context = context;
        this.payload = payload;
        this.dialog = dialog;
    }

    public final int kind;
    public final AlertDialog dialog;
    public final EditText input;
    public final Context context;
    public final Object payload;

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                kotlin.jvm.functions.Function1 selected = (kotlin.jvm.functions.Function1) payload;
                Integer color = AppHelpers.parseColorHex(input);
                // A null result is treated as invalid text, so the dialog stays open with focus
                // back on the field.
                if (color == null) {
                    input.setError(context.getString(R.string.color_hex_invalid));
                    input.requestFocus();
                } else {
                    selected.invoke(color);
                    dialog.dismiss();
                }
                return;
            }
            case 1: {
                MainActivity activity1 = (MainActivity) context;
                String session1 = (String) payload;
                String text = input.getText().toString();
                // isBlank rejects empty and whitespace-only text, but the text that is sent is not
                // trimmed.
                if (kotlin.text.StringsKt.isBlank(text)) {
                    input.setError(activity1.getString(R.string.exchange_text_empty));
                } else {
                    // Text is sent only when the activity is connected and its lastState sessionId
                    // equals this dialog's session. Otherwise, including when lastState is null,
                    // connect_first is shown and the dialog stays open.
                    if (activity1.connected) {
                        JSONObject sessionInfo = activity1.lastState;
                        String connectedSession = sessionInfo != null ? sessionInfo.optString("sessionId") : null;
                        if (kotlin.jvm.internal.Intrinsics.areEqual(connectedSession, session1)) {
                            // With the dismiss listener cleared first, dismiss runs no listener
                            // for this send; the activity's dialog and draft are reset before it.
                            dialog.setOnDismissListener(null);
                            activity1.dialog = null;
                            activity1.draftText = "";
                            dialog.dismiss();
                            // The trailing 24 is the default-argument mask.
                            MainActivity.importWithDefaults(activity1, kotlin.collections.EmptyList.INSTANCE, true, text, null, false, 24);
                            return;
                        }
                    }
                    activity1.showMessage(R.string.connect_first);
                }
                return;
            }
            default: {
                RemoteStorageDockerActivity activity2 = (RemoteStorageDockerActivity) context;
                RemoteStorageDockerActivity.SavedStorage item2 = (RemoteStorageDockerActivity.SavedStorage) payload;
                // Trimming first means a value made only of spaces counts as empty.
                String value = kotlin.text.StringsKt.trim((CharSequence) input.getText().toString()).toString();
                // Allowed lengths after trimming are 1 to 128; for example, 130 characters that
                // include two leading spaces trim to 128 and pass.
                if (value.isEmpty() || value.length() > 128) {
                    input.setError(activity2.getString(R.string.storage_invalid));
                } else {
                    // The name is stored under the item's id, and loadSavedStorages runs after the
                    // dismiss.
                    activity2.getPreferences().edit().putString(item2.id, value).apply();
                    dialog.dismiss();
                    activity2.loadSavedStorages();
                }
                return;
            }
        }
    }
}
