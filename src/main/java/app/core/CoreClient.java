package app.core;

import com.selvivia.core.NativeBindings;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project's wrapper over the native core: one handle per client, JSON requests
 * {method, params} out and JSON responses {ok, data, error} in. Calls on one client are serialized.
 */
public final class CoreClient implements Closeable {
    private long handle;

    public CoreClient(String role, String deviceId, String deviceName, String purpose) {
        JSONObject config = new JSONObject();
        try {
            config.put("role", role).put("deviceId", deviceId).put("deviceName", deviceName).put("purpose", purpose);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        handle = NativeBindings.INSTANCE.nativeCreate(config.toString().getBytes(StandardCharsets.UTF_8));
        if (handle == 0L) throw new IllegalStateException("CORE_CREATE_FAILED");
    }

    /** Returns the whole response; callers check "ok" themselves. */
    public synchronized JSONObject call(String method, JSONObject params) throws JSONException {
        if (handle == 0L) throw new IllegalStateException("CORE_CLOSED");
        byte[] request = new JSONObject().put("method", method).put("params", params).toString()
                .getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(NativeBindings.INSTANCE.nativeCall(handle, request), StandardCharsets.UTF_8));
    }

    public static JSONObject callWithoutParams(CoreClient client, String method) throws JSONException {
        return client.call(method, new JSONObject());
    }

    /** What the core reports of itself through core.info; its name is the core's version. */
    public Platform getPlatform() throws JSONException {
        JSONObject response = callWithoutParams(this, "core.info");
        if (!response.optBoolean("ok")) throw new IllegalStateException("CORE_ERROR");
        return new Platform(response.getJSONObject("data").getString("version"));
    }

    @Override
    public synchronized void close() {
        if (handle != 0L) {
            NativeBindings.INSTANCE.nativeDestroy(handle);
            handle = 0L;
        }
    }

    public static final class Platform {
        public final String name;

        Platform(String name) {
            this.name = name;
        }
    }
}
