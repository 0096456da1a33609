package app.callbacks;

import android.view.View;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;


import org.json.JSONObject;

public final class MainActionClickListener implements android.view.View.OnClickListener {
    public final int type;
    public final MainActivity activity;
    public MainActionClickListener(MainActivity activityRef, int type_) {
        this.type = type_;
        this.activity = activityRef;
    }

    @Override
    public final void onClick(View view) {
        try {
            // Type 0 cancels the pending transfer and marks failures, type 1 resets transfers, and
            // any other type picks files for the linked session.
            switch (this.type) {
                case 0:
                    MainActivity activity_ = this.activity;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_, "this$0");
                    activity_.cancelPendingTransfer();
                    activity_.markFailedTransfers();
                    break;
                case 1:
                    MainActivity activity_2 = this.activity;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_2, "this$0");
                    activity_2.resetTransfers();
                    break;
                default:
                    MainActivity activity_3 = this.activity;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_3, "this$0");
                    JSONObject json_ = activity_3.lastState;
                    // With no link there is no session to send to, so the picker is not opened.
                    if (json_ == null) {
                        activity_3.showToast(R.string.connect_first);
                        break;
                    } else {
                        // getString throws JSONException when sessionId is missing. The catch
                        // below rethrows it unchecked.
                        String string_ = json_.getString("sessionId");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string_, "linkDetails!!.getString(\"sessionId\")");
                        // The session is recorded before the picker opens.
                        activity_3.pendingSessionId = string_;
                        MainActivity.pickFiles(activity_3, false, true, 1);
                        break;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
