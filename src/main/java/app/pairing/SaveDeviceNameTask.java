/*
 * Applies an accepted rename locally. It updates the shared suffix and full-name holders, persists
 * only the suffix under the nameSuffix preference key, and refreshes the identity label from the
 * updated full name and device id.
 */
package app.pairing;

import android.content.SharedPreferences;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class SaveDeviceNameTask
extends Lambda implements Function0 {
    public final Ref.ObjectRef<String> nameSuffixHolder;
    public final String nameSuffix;
    public final Ref.ObjectRef<String> deviceNameHolder;
    public final String deviceName;
    public final SharedPreferences preferences;
    public final TextView identityLabel;
    public final HostFragment owner;
    public final String deviceId;

    public SaveDeviceNameTask(Ref.ObjectRef<String> objectRef, String string, Ref.ObjectRef<String> objectRef2, String string2, SharedPreferences sharedPreferences, TextView textView, HostFragment baseTabActivity, String string3) {
        super(0);
        this.nameSuffixHolder = objectRef;
        this.nameSuffix = string;
        this.deviceNameHolder = objectRef2;
        this.deviceName = string2;
        this.preferences = sharedPreferences;
        this.identityLabel = textView;
        this.owner = baseTabActivity;
        this.deviceId = string3;
    }

    @Override
    public final Object invoke() {
        Ref.ObjectRef<String> objectRef = this.nameSuffixHolder;
        String string = this.nameSuffix;
        // Holder updates are seen by every listener that shares these references, so reopening the
        // rename dialog prefills the new suffix.
        objectRef.element = string;
        objectRef = this.deviceNameHolder;
        objectRef.element = this.deviceName;
        this.preferences.edit().putString("nameSuffix", string).apply();
        HostFragment baseTabActivity = this.owner;
        TextView textView = this.identityLabel;
        String string2 = this.deviceId;
        // objectRef here is the full-name holder, reassigned above, not the suffix holder.
        HostFragment.showDeviceIdentity(textView, baseTabActivity, objectRef, string2);
        return Unit.INSTANCE;
    }
}
