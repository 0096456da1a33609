/*
 * Click handler for the main screen that either runs an action chosen by a string resource id or
 * plays a media item by index. In action mode it first handles the two capture actions, which need
 * no connection, then refuses everything else until a session is connected. The send-text action
 * builds a text-input dialog whose show and dismiss listeners handle sending and saving the draft.
 * The other actions open URL dialogs, the album picker, the remote storage list or a file picker.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.transfer2.DialogShowListener;
import app.ui.ResourceColors;
import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;
import ui.icons.TextIcons;

import org.json.JSONObject;

/**
 * Unified click listener that dispatches to methods in MainActivity
 * based on the mode parameter.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * 0 selects action dispatch; any other value, which only the index constructor sets, plays the
     * item at actionId.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds a string resource id in action mode and a media item index in play mode.
     */
    public final int actionId;

    // mode 0: action button dispatch
    public MainActivityClickListener(int actionId, MainActivity activity) {
        this.mode = 0;
        this.actionId = actionId;
        this.activity = activity;
    }

    // mode 1: Item click to play
    public MainActivityClickListener(MainActivity activity, int index) {
        this.mode = 1;
        this.activity = activity;
        this.actionId = index;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: // Action button
                MainActivity activity = this.activity;
                // The boolean tells startCapture whether the audio-forward variant was chosen;
                // both capture actions skip the connection check below.
                if (actionId == R.string.rpp_cast_start || actionId == R.string.audio_forward) {
                    MainActivity.startCapture(activity, actionId == R.string.audio_forward, 3);
                    return;
                }
                if (!activity.connected || activity.session == null) {
                    activity.showMessage(R.string.connect_first);
                    return;
                }
                if (actionId == R.string.send_text) {
                    // An open dialog is kept in activity.dialog, so a second tap while it is
                    // showing does nothing; InputDismissListener clears the field.
                    if (activity.dialog != null) return;
                    JSONObject session = activity.lastState;
                    if (session == null) return;
                    String sessionId = session.optString("sessionId");
                    if (sessionId == null) return;
                    EditText input = new EditText(activity);
                    // The draft saved when an earlier dialog was dismissed is loaded back, so
                    // unsent text survives closing the dialog.
                    input.setText(activity.draftText);
                    input.setHint(R.string.exchange_text_hint);
                    input.setTextColor(ResourceColors.getColor(activity, R.color.selvivia_text_primary));
                    input.setHintTextColor(ResourceColors.getColor(activity, R.color.selvivia_settings_label));
                    input.setTextSize(TypedValue.COMPLEX_UNIT_PX, input.getResources().getDimension(R.dimen.sp16));
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    input.setGravity(Gravity.TOP | Gravity.START);
                    input.setMinLines(4);
                    input.setMaxLines(8);
                    LinearLayout layout = new LinearLayout(activity);
                    int sidePadding = layout.getResources().getDimensionPixelSize(R.dimen.dp24);
                    layout.setPadding(sidePadding, 0, sidePadding, 0);
                    layout.addView(input, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    AlertDialog dialog = TextIcons.createDialogOptional(activity,
                            R.string.send_text, R.string.webpage_send, R.string.exchange_cancel, null, 48)
                            .setView(layout)
                            .create();
                    // Sending is left to the show listener, which receives the input field and the
                    // session id read above.
                    dialog.setOnShowListener(new DialogShowListener(1, dialog, activity, input, sessionId));
                    dialog.setOnDismissListener(new InputDismissListener(activity, input));
                    activity.dialog = dialog;
                    dialog.show();
                    // Focus is requested after show so the forced-visible soft keyboard opens on
                    // the field. ADJUST_RESIZE shrinks the window so the dialog stays above the
                    // keyboard.
                    input.requestFocus();
                    android.view.Window w = dialog.getWindow();
                    if (w != null) {
                        w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    return;
                }
                if (actionId == R.string.cast_webpage) {
                    activity.showUrlDialog(false);
                } else if (actionId == R.string.cast_stream) {
                    activity.showUrlDialog(true);
                } else if (actionId == R.string.cast_album) {
                    // Request code 201 identifies the album picker's result when it returns to the
                    // activity.
                    activity.startActivityForResult(new Intent(activity, AlbumPickerActivity.class), 201);
                } else if (actionId == R.string.cast_remote_storage
                        || actionId == R.string.send_remote_storage) {
                    Intent browse = new Intent(activity, RemoteStorageDockerActivity.class);
                    // The same storage screen serves both casting and sending, and this extra
                    // tells it which. A missing state leaves an empty session id.
                    browse.putExtra("remoteDownload", actionId == R.string.send_remote_storage);
                    JSONObject currentSession = activity.lastState;
                    String sessionIdForStorage = currentSession != null
                            ? currentSession.optString("sessionId")
                            : null;
                    if (sessionIdForStorage == null) {
                        sessionIdForStorage = "";
                    }
                    browse.putExtra("remoteSession", sessionIdForStorage);
                    activity.startActivity(browse);
                } else {
                    // Every other action id falls through to the file picker, in send mode only
                    // for send_files.
                    MainActivity.pickFiles(activity, actionId == R.string.send_files, false, 2);
                }
                return;

            default: // Item click
                this.activity.playItem(actionId);
                return;
        }
    }

}
