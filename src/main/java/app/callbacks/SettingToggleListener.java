/*
 * Saves a settings switch as soon as it changes. Mode 0 handles the audio capture switch, and any
 * other mode handles the capture indicator switch.
 */
package app.callbacks;

import android.os.Build;
import android.provider.Settings;
import android.widget.CompoundButton;

import app.media.codec.CastSettings;
import com.selvivia.src.MainActivity;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public SettingToggleListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int mode = this.mode;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                // The audio flag is stored in CastSettings' preferences, while the indicator flag
                // uses the activity's own preferences.
                CastSettings.getPreferences(activity).edit().putBoolean("captureAudio", z).apply();
                // Turning capture on clears castAudioPermissionAsked in the activity's
                // preferences.
                if (z) {
                    activity.getPrefs().edit().remove("castAudioPermissionAsked").apply();
                    return;
                }
                return;
            default:
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.getPrefs().edit().putBoolean("captureIndicator", z).apply();
                if (z) {
                    // Overlay permission counts as granted before API 23. From API 23 on, a
                    // missing grant starts the request with false passed along, and the saved
                    // value stays true either way.
                    boolean canDrawOverlays = Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(activity);
                    if (!canDrawOverlays) {
                        activity.requestOverlayPermission(false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
