package app.pairing;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.CoreClient;
import com.selvivia.src.R;
import selvivia.common.AppHelpers;
import startup.AppStartup;

/**
 * Hands the host screen its core client. The app's signature is checked first: a rejected check
 * throws SecurityException and no core is created.
 */
public final class CoreLifecycle {
    private CoreLifecycle() {
    }

    public static CoreClient acquire() {
        Context context = AppStartup.INSTANCE.getApplication();
        if (!AppHelpers.INSTANCE.verifySignature(context)) {
            throw new SecurityException("signature rejected");
        }
        AppHelpers.INSTANCE.storeDeviceInfo(context);
        SharedPreferences device = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String name = context.getString(R.string.app_display_name) + "_" + device.getString("nameSuffix", "");
        return new CoreClient("src", device.getString("id", ""), name, "cast");
    }

    public static void release(CoreClient core) {
        if (core != null) core.close();
    }
}
