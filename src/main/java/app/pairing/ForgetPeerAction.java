/*
 * Forgets a peer in two places. It first makes a transport.forget call carrying the peer id as
 * JSON. It then removes the peer's saved name and its host and port keys from the session's
 * preferences, and posts a pairing-removed message to the main thread.
 */
package app.pairing;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Asks the transport to forget a peer and clears the locally stored pairing data.
 */
public final class ForgetPeerAction extends Lambda implements Function0 {
    public final ClientSession owner;
    public final String peerId;

    public ForgetPeerAction(ClientSession session, String peerId) {
        super(0);
        this.owner = session;
        this.peerId = peerId;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            // If this call throws, nothing local has been removed yet and the exception escapes
            // through rethrow.
            this.owner.call("transport.forget", new JSONObject().put("peerId", this.peerId));
            this.owner.pairedNames.edit().remove(this.peerId).apply();
            this.owner.pairedAddresses.edit().remove(this.peerId + ".host").remove(this.peerId + ".port").apply();
            this.owner.postToMain(new PairingRemovedAction(this.owner));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
