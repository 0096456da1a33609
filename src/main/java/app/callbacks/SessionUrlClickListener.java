package app.callbacks;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Positive button of the URL dialog. An address that is not http(s) with a host keeps the dialog
 * open with an error on the field, and so does a session that is no longer the one the dialog was
 * opened for (connect_first). Otherwise the dialog closes and the address goes to the peer: OPEN_URL with mode
 * "stream" (stream true) or "webpage". A refused send shows stream_send_failed or
 * webpage_send_failed.
 */
public final class SessionUrlClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final MainActivity activity;
    public final String session;
    public final boolean stream;

    public SessionUrlClickListener(AlertDialog dialog, EditText input, MainActivity activity, String session, boolean stream) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.session = session;
        this.stream = stream;
    }

    @Override
    public final void onClick(View view) {
        final int failed = stream ? R.string.stream_send_failed : R.string.webpage_send_failed;
        String url = input.getText().toString().trim();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            input.setError(activity.getString(failed));
            return;
        }
        JSONObject info = activity.lastState;
        if (!activity.connected || info == null || !session.equals(info.optString("sessionId"))) {
            activity.showMessage(R.string.connect_first);
            return;
        }
        dialog.dismiss();
        JSONObject payload;
        try {
            payload = new JSONObject().put("url", url).put("mode", stream ? "stream" : "webpage");
        } catch (JSONException e) {
            activity.showMessage(failed);
            return;
        }
        activity.sendCommand("OPEN_URL", payload, ok -> {
            if (!ok) activity.showMessage(failed);
            return Unit.INSTANCE;
        });
    }
}
