package app.pairing;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.CoreClient;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteExplorerTest;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The device-name job behind the signature check: the test hands the screen a core and a session. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNameTest {
    private MainActivity activity;
    private CoreClient core;

    @Before
    public void startBehindTheCheck() throws Exception {
        activity = BehindTheCheck.launchWithSession();
        core = activity.getCoreSession();
    }

    private void settle() throws Exception {
        BehindTheCheck.settle(activity);
    }

    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private EditText openDialog(TextView identity) {
        identity.performClick();
        ShadowLooper.idleMainLooper();
        return RemoteExplorerTest.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
    }

    @Test
    public void aValidSuffixReachesTheCoreAndTheScreenAndAnEmptyOneIsRefused() throws Exception {
        String prefix = activity.getString(R.string.device_identity).split(":")[0];
        TextView identity = find(activity.getWindow().getDecorView(), prefix);
        String before = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("nameSuffix", null);

        EditText input = openDialog(identity);
        input.setText("   ");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.invalid_device_name), String.valueOf(input.getError()));
        assertEquals(before, activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("nameSuffix", null));

        input.setText("Desk");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Desk", activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("nameSuffix", null));
        String name = activity.getString(R.string.app_display_name) + "_Desk";
        assertEquals(name, CoreClient.callWithoutParams(core, "core.info").getJSONObject("data").getString("deviceName"));
        assertEquals(true, identity.getText().toString().contains(name));
    }
}
