/*
 * Function run with a CoreClient that publishes imported media over HTTPS and returns a list of
 * MediaItem links. It checks that the core's session matches $sessionId, restarts the server with
 * the stored identity unless appending, grants each item a 24-hour media path, and checks the
 * session again before returning. A failure while granting or in the final check sends
 * media.remove for every item and then rethrows the error unchecked. The chosen port is written to
 * the activity's mediaServerPort.
 */
package app.callbacks;

import kotlin.collections.CollectionsKt;
import app.core.CoreClient;
import app.pairing.HostFragment;
import kotlin.text.StringsKt;

import com.selvivia.src.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class MediaLinkGrant extends Lambda implements Function1 {
    public final String $bindHost;
    public final List<MainActivity.ImportedMedia> $items;
    public final int $port;
    public final String $sessionId;
    public final boolean $append;
    public final MainActivity this$0;

    public MediaLinkGrant(MainActivity mainActivity, String str, boolean z, int i, String str2, List<MainActivity.ImportedMedia> list) {
        super(1);
        this.this$0 = mainActivity;
        this.$sessionId = str;
        this.$append = z;
        this.$port = i;
        this.$bindHost = str2;
        this.$items = list;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            int port;
            CoreClient coreClient = (CoreClient) obj;
            Intrinsics.checkNotNullParameter(coreClient, "core");
            MainActivity mainActivity = this.this$0;
            JSONObject status = CoreClient.callWithoutParams(coreClient, "session.status");
            mainActivity.getClass();
            // Each core response is passed to requireOk before its data object is read.
            HostFragment.requireOk(status);
            // The core must still be on the session the caller expects; otherwise
            // IllegalStateException stops the work before the server is stopped or started.
            if (!Intrinsics.areEqual(status.getJSONObject("data").getString("sessionId"), this.$sessionId)) {
                throw new IllegalStateException("Check failed.".toString());
            }
            // When $append is true, the running server and $port are kept. Otherwise the
            // server is stopped and restarted on port 0, so the core picks the port and it is read
            // back from the response.
            if (!this.$append) {
                CoreClient.callWithoutParams(coreClient, "server.stop");
            }
            // The same PEM text is sent below as both the certificate and the private key.
            String identity = kotlin.io.FilesKt.readText(new File(this.this$0.getFilesDir(), "identity/identity.pem"), kotlin.text.Charsets.UTF_8);
            if (this.$append) {
                port = this.$port;
            } else {
                MainActivity activity = this.this$0;
                JSONObject startParams = new JSONObject().put("bind", this.$bindHost).put("port", 0).put("certificatePem", identity).put("privateKeyPem", identity);
                Intrinsics.checkNotNullExpressionValue(startParams, "JSONObject().put(\"bind\",\u2026privateKeyPem\", identity)");
                JSONObject started = coreClient.call("server.start", startParams);
                activity.getClass();
                HostFragment.requireOk(started);
                port = started.getJSONObject("data").getInt("port");
            }
            // Recorded before any grant, so it stays set even if a later grant or the rollback
            // path runs.
            this.this$0.mediaServerPort = port;
            // IPv6 hosts need brackets in a URL
            String host = StringsKt.contains(this.$bindHost, ':', false) ? "[" + this.$bindHost + "]" : this.$bindHost;
            ArrayList links = new ArrayList();
            try {
                for (MainActivity.ImportedMedia importedMedia : this.$items) {
                    String mediaId = importedMedia.registeredId;
                    // A placeholder with an empty URL is added first, then replaced at the last
                    // index once this item's grant succeeds.
                    links.add(new MainActivity.MediaItem(importedMedia, mediaId, ""));
                    MainActivity activity = this.this$0;
                    // 86400 seconds gives each grant a lifetime of 24 hours.
                    JSONObject grantParams = new JSONObject().put("mediaId", mediaId).put("ttlSeconds", 86400);
                    Intrinsics.checkNotNullExpressionValue(grantParams, "JSONObject().put(\"mediaI\u2026.put(\"ttlSeconds\", 86400)");
                    JSONObject granted = coreClient.call("media.grant", grantParams);
                    activity.getClass();
                    HostFragment.requireOk(granted);
                    JSONObject data = granted.getJSONObject("data");
                    links.set(CollectionsKt.getLastIndex(links), new MainActivity.MediaItem(importedMedia, mediaId, "https://" + host + ":" + port + data.getString("path")));
                }
                MainActivity activity = this.this$0;
                JSONObject finalStatus = CoreClient.callWithoutParams(coreClient, "session.status");
                activity.getClass();
                HostFragment.requireOk(finalStatus);
                // Second session check: if the session changed while granting, the exception below
                // sends the catch into removing all items.
                if (Intrinsics.areEqual(finalStatus.getJSONObject("data").getString("sessionId"), this.$sessionId)) {
                    return CollectionsKt.toList(links);
                }
                throw new IllegalStateException("Check failed.".toString());
            } catch (Exception e) {
                // Rollback removes every item in $items, including ones whose grant never ran. If
                // a media.remove call itself throws, that exception propagates instead of e.
                Iterator<MainActivity.ImportedMedia> it = this.$items.iterator();
                while (it.hasNext()) {
                    JSONObject removeParams = new JSONObject().put("mediaId", it.next().registeredId);
                    Intrinsics.checkNotNullExpressionValue(removeParams, "JSONObject().put(\"mediaId\", item.registeredId)");
                    coreClient.call("media.remove", removeParams);
                }
                throw e;
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as JSONException, are rethrown as they are, without
            // wrapping, even though invoke declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
