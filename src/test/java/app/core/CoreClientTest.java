package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreClientTest {
    @Before
    public void loadCore() throws Exception {
        NativeCore.load();
    }

    @Test
    public void callsGoThroughTheNativeCoreAndReportErrors() throws Exception {
        CoreClient core = new CoreClient("src", "id-1", "SelviVia_Test", "cast");
        assertEquals("standin-1.0", core.getPlatform().name);
        JSONObject renamed = core.call("core.rename", new JSONObject().put("name", "SelviVia_Desk"));
        assertTrue(renamed.getBoolean("ok"));
        JSONObject unknown = CoreClient.callWithoutParams(core, "no.such.method");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("UNKNOWN_METHOD", unknown.getJSONObject("error").getString("code"));
        core.close();
        try {
            core.call("core.info", new JSONObject());
            throw new AssertionError("a closed client must refuse calls");
        } catch (IllegalStateException expected) {
            assertEquals("CORE_CLOSED", expected.getMessage());
        }
    }
}
