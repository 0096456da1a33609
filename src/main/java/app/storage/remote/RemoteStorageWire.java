package app.storage.remote;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON form of a StorageConfig: what the secure store encrypts and what FILE_REMOTE /
 * LOAD_REMOTE carry under "storage". The keys are the config's property names.
 */
public final class RemoteStorageWire {
    private RemoteStorageWire() {
    }

    public static JSONObject encode(StorageConfig config) throws JSONException {
        Intrinsics.checkNotNullParameter(config, "config");
        return new JSONObject()
                .put("protocol", config.protocol)
                .put("host", config.host)
                .put("port", config.port)
                .put("username", config.username)
                .put("password", config.password)
                .put("root", config.root)
                .put("share", config.share)
                .put("domain", config.domain)
                .put("requireEncryption", config.requireEncryption)
                .put("requireSigning", config.requireSigning)
                .put("hostKeySha256", config.hostKeyHash);
    }

    /**
     * protocol, host and port are required; the other keys fall back to the empty value. The
     * StorageConfig constructor validates the result, so a bad payload throws.
     */
    public static StorageConfig decode(JSONObject json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        return new StorageConfig(json.getString("protocol"), json.getString("host"), json.getInt("port"),
                json.optString("username", ""), json.optString("password", ""), json.optString("root", "/"),
                json.optString("share", ""), json.optString("domain", ""), json.optBoolean("requireEncryption", false),
                json.optBoolean("requireSigning", false), json.optString("hostKeySha256", ""));
    }

    /**
     * The remote file a FILE_REMOTE payload offers: its "storage" config, "path" and "size".
     */
    public static RemoteFile parseRemoteFile(JSONObject payload) throws JSONException {
        Intrinsics.checkNotNullParameter(payload, "payload");
        JSONObject storage = payload.getJSONObject("storage");
        return new RemoteFile(decode(storage), payload.getString("path"), payload.getLong("size"));
    }
}
