/*
 * Zero-argument Kotlin callback that, when invoked, puts the given IP into the fragment's
 * localIpText label through the local_ip format string. An empty IP is replaced by a dash, and
 * nothing is written if the label is null.
 */
package app.pairing;

import android.widget.TextView;

import com.selvivia.src.R;

public final class LocalIpLabelUpdater extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final HostFragment fragment;
    public final String ip;

    public LocalIpLabelUpdater(HostFragment baseTabActivity, String ip) {
        // The 0 passed to the Kotlin Lambda base declares this callback's arity: it takes no
        // arguments.
        super(0);
        this.fragment = baseTabActivity;
        this.ip = ip;
    }

    // Shows the local IP address, or a dash when none is known.
    @Override
    public final kotlin.Unit invoke() {
        HostFragment baseTabActivity = this.fragment;
        TextView textView = baseTabActivity.localIpText;
        if (textView != null) {
            String ip = this.ip;
            if (ip.length() == 0) {
                ip = "—";
            }
            textView.setText(baseTabActivity.getString(R.string.local_ip, ip));
        }
        return kotlin.Unit.INSTANCE;
    }
}
