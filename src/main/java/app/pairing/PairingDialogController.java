/*
 * Shows a pairing-confirmation dialog for the single pending request on whichever activity is
 * currently resumed. The constructor registers the controller for activity lifecycle callbacks. A
 * resume records the activity and tries to show the dialog, while a pause or destroy of that same
 * activity dismisses the dialog and clears the reference. The request field is the shared state:
 * showPairingDialog renders it, and accept clears it before dismissing and invoking its confirm
 * callback, so a later resume shows nothing for an answered request.
 */
package app.pairing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import ui.icons.TextIcons;

public final class PairingDialogController implements Application.ActivityLifecycleCallbacks {
    public final Application application;
    public final String role;
    /**
     * Holds the resumed activity, or null after that activity pauses or is destroyed and until the
     * next resume.
     */
    public Activity activity;
    /**
     * Non-null while a dialog is showing; showPairingDialog returns early when it is set, so
     * dialogs never stack.
     */
    public AlertDialog dialog;
    public PairingRequest request;

    public PairingDialogController(Application application, String role) {
        this.application = application;
        this.role = role;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The identity check (==, not equals) makes an answer count only for the request that is still
     * current; an answer for a replaced or already-answered request does nothing.
     */
    public final void accept(PairingRequest request, boolean accepted) {
        if (this.request == request) {
            this.request = null;
            dismissDialog();
            request.confirm.invoke(accepted);
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When a different activity resumes, the dialog attached to the old one is dismissed first
        // and then shown again on the new one.
        if (this.activity != activity) dismissDialog();
        this.activity = activity;
        showPairingDialog();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the tracked activity clears state; a pause from any other activity is ignored.
        if (this.activity == activity) {
            dismissDialog();
            this.activity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (this.activity == activity) {
            dismissDialog();
            this.activity = null;
        }
    }

    public final void dismissDialog() {
        // The cancel listener is detached before dismissing, so this dialog can no longer report a
        // cancel for the request.
        if (dialog != null) dialog.setOnCancelListener(null);
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public final void showPairingDialog() {
        Activity activity;
        // Nothing is shown without an activity and a request, while a dialog is already up, or
        // when the activity is finishing or destroyed.
        if ((activity = this.activity) == null) return;
        PairingRequest request;
        if ((request = this.request) == null) return;
        if (dialog != null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // drop control and format characters from the peer's name
        StringBuilder filtered = new StringBuilder();
        String rawName = request.name;
        for (int index = 0; index < rawName.length(); index++) {
            char ch = rawName.charAt(index);
            if (!Character.isISOControl(ch) && Character.getType(ch) != Character.FORMAT) {
                filtered.append(ch);
            }
        }
        String name = filtered.toString();
        String message = activity.getString(R.string.pairing_message, name, request.code);
        SpannableString spanner = new SpannableString(message);
        // Only the first occurrence of the filtered name is coloured. An empty name is excluded,
        // because it would match at index 0 and span nothing.
        int nameIndex = kotlin.text.StringsKt.indexOf(message, name, 0, false);
        if (!name.isEmpty() && nameIndex >= 0) {
            // The peer gets the opposite role's colour: when role is "src" it uses the dst colour,
            // and any other role uses the src colour.
            int color = activity.getResources().getColor(Intrinsics.areEqual(role, "src") ? R.color.selvivia_dst_device : R.color.selvivia_src_device);
            spanner.setSpan(new ForegroundColorSpan(color), nameIndex, nameIndex + name.length(), 0);
        }

        // The code is searched for only after the first blank line, so an earlier copy of it (for
        // example inside the name) is not styled. With no "\n\n", indexOf gives -1 and the search
        // starts at 1.
        int codeSearchStart = 2 + kotlin.text.StringsKt.indexOf(message, "\n\n", 0, false);
        if (codeSearchStart < 0) codeSearchStart = 0;
        int codeIndex = kotlin.text.StringsKt.indexOf(message, request.code, codeSearchStart, false);
        // A check of codeIndex >= 2 also rejects -1 (code not found). The same range then gets the
        // pairing-code colour, the sp40 dimension as its pixel size, and bold.
        if (codeIndex >= 2 && codeIndex + request.code.length() <= message.length()) {
            spanner.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.selvivia_pairing_code)), codeIndex, codeIndex + request.code.length(), 0);
            Resources resources = activity.getResources();
            int codeSize = resources.getDimensionPixelSize(R.dimen.sp40);
            spanner.setSpan(new AbsoluteSizeSpan(codeSize), codeIndex, codeIndex + request.code.length(), 0);
            spanner.setSpan(new StyleSpan(Typeface.BOLD), codeIndex, codeIndex + request.code.length(), 0);
        }

        // The dialog returned by show() is stored, which makes later calls return early until
        // dismissDialog clears it.
        dialog = TextIcons.createDialog(activity, R.string.pairing_title, R.string.pairing_accept, R.string.pairing_decline,
                        new PairingResponseClickListener(this, request, 0),
                        new PairingResponseClickListener(this, request, 1))
                .setMessage(spanner)
                .setOnCancelListener(new PairingCancelListener(this, request))
                .show();
    }

    /**
     * An immutable holder for the peer name, the code and the confirm callback. equals compares
     * all three fields. hashCode computes (name*31 + code)*31 + confirm and needs all three to be
     * non-null.
     */
    public static final class PairingRequest {
        public final String name;
        public final String code;
        public final Function1<Boolean, Unit> confirm;

        public PairingRequest(String name, String code, PairingConfirmCallback listener) {
            this.name = name;
            this.code = code;
            this.confirm = listener;
        }
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PairingRequest)) return false;
            if (!Intrinsics.areEqual(this.name, ((PairingRequest) o).name)) return false;
            if (!Intrinsics.areEqual(this.code, ((PairingRequest) o).code)) return false;
            if (!Intrinsics.areEqual(this.confirm, ((PairingRequest) o).confirm)) return false;
            return true;
        }

        public int hashCode() {
            int c = this.name.hashCode() * 31;
            int combined = (c + this.code.hashCode()) * 31;
            return this.confirm.hashCode() + combined;
        }

        public String toString() {
            return "Request(name=" + this.name + ", code=" + this.code + ", confirm=" + this.confirm + ")";
        }
    }


}
