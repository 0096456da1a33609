package app.callbacks;

import com.selvivia.src.MainActivity;
import com.selvivia.src.MainActivity.PermissionException;
import com.selvivia.src.R;

import java.util.Map;

public final class MediaPermissionRunnable implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final String sessionId;
    public final PermissionException error;
    public final java.util.List uris;
    public final boolean send;
    public final String text;
    public final Map mimeTypes;
    public final boolean append;

    public MediaPermissionRunnable(com.selvivia.src.MainActivity activity_, int generation_, String sessionId_, com.selvivia.src.MainActivity.PermissionException permissionException_, java.util.List uris_, boolean send_, String text_, Map mimeTypes_, boolean append_) {
        this.activity = activity_;
        this.generation = generation_;
        this.sessionId = sessionId_;
        this.error = permissionException_;
        this.uris = uris_;
        this.send = send_;
        this.text = text_;
        this.mimeTypes = mimeTypes_;
        this.append = append_;
    }

    @Override
    public final void run() {
        com.selvivia.src.MainActivity activity_ = activity;
        int i = generation;
        String s = sessionId;
        PermissionException permissionException_ = error;
        java.util.List list = uris;
        boolean z = send;
        String s_ = text;
        java.util.Map map_ = mimeTypes;
        boolean z_ = append;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity_, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(permissionException_, "$error");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "$uris");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map_, "$mimeTypes");
        // Results that arrive after the activity is destroyed, or after a newer transfer started,
        // are dropped.
        if (activity_.destroyed2 || i != activity_.transferGeneration) {
            return;
        } else {
            org.json.JSONObject json_ = activity_.lastState;
            // optString runs only when linkDetails exists, so with no link a null is compared with
            // s. Nothing happens unless the linked session still matches.
            if (kotlin.jvm.internal.Intrinsics.areEqual(json_ != null ? json_.optString("sessionId") : null, s)) {
                // ACCESS_MEDIA_LOCATION exists only from API 29. Below that, or when the original
                // is not needed, the user is asked to pick a local file.
                if (!permissionException_.requiresOriginal || android.os.Build.VERSION.SDK_INT < 29) {
                    android.widget.TextView textView = activity_.status;
                    if (textView == null) {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("status");
                        // Throwing null raises a NullPointerException when the status view was
                        // never set.
                        throw null;
                    }
                    textView.setText(R.string.media_choose_local_file);
                    activity_.showToast(R.string.media_choose_local_file);
                } else {
                    // Stored before the request so the same arguments are at hand when the answer
                    // for request code 209 comes back.
                    activity_.pendingPermissionCallback = new com.selvivia.src.SendMediaWhenSessionMatches(activity_, i, s, list, z, s_, map_, z_);
                    activity_.requestPermissions(new String[]{"android.permission.ACCESS_MEDIA_LOCATION"}, com.selvivia.src.MainActivity.REQUEST_MEDIA_LOCATION);
                }
            }
        }
    }
}
