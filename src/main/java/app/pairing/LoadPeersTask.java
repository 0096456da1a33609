/*
 * Task that builds the list of paired peers and delivers it to a callback through the session's
 * postToMain. It calls the session's "transport.peers" command and reads the "data" array of ids.
 * Each id is looked up in the stored pairedNames, with a localized unknown-device label as the
 * fallback. The peer's saved address is then loaded. The finished list is wrapped in
 * PeerListCallback and posted. Any failure is rethrown unchecked and nothing is posted.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public final class LoadPeersTask extends Lambda implements Function0 {
    public final ClientSession this$0;
    public final Function1<List<ClientSession.PairedPeer>, Unit> callback;

    @Override
    public final Object invoke() {
        try {
            ClientSession session = this.this$0;
            JSONArray jSONArray = ClientSession.callWithoutArgs(session, "transport.peers").getJSONArray("data");
            // Indices run from 0 until the array length, so an empty array still posts an empty
            // list.
            IntRange range = kotlin.ranges.RangesKt.until(0, jSONArray.length());
            // Sizes the list to the range length; the default of 10 applies only to collections
            // whose size is unknown.
            int capacity = CollectionsKt.collectionSizeOrDefault(range, 10);

            final ArrayList<ClientSession.PairedPeer> result = new ArrayList<>(capacity);

            Iterator iterator = range.iterator();
            while (((IntProgressionIterator) iterator).hasNext()) {
                String id = jSONArray.getString(((IntIterator) iterator).nextInt());
                // An id with no stored name gets the unknown-device string, so every entry has a
                // non-null name.
                String str = session.pairedNames.getString(id, null);
                if (str == null) {
                    str = session.context.getString(R.string.unknown_device_name);
                }
                final String name = str;
                Intrinsics.checkNotNullExpressionValue(name, "peerNames.getString(id, …ring.unknown_device_name)");
                Intrinsics.checkNotNullExpressionValue(id, "id");
                // The saved address comes from ClientSession.loadPairedPeer for this id and name.
                final LanPeer address = ClientSession.loadPairedPeer(session, id, name);

                result.add(new ClientSession.PairedPeer(id, name, address));
            }

            final Function1<List<ClientSession.PairedPeer>, Unit> callback = this.callback;
            // The callback is not invoked here but handed over through postToMain, wrapped
            // together with the built list.
            session.postToMain(new PeerListCallback(callback, result));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The dialog itself serves as the one-argument callback that receives the list.
     */
    public LoadPeersTask(ClientSession clientSession, PairedDevicesDialog pairedDevicesDialog) {
        super(0);
        this.this$0 = clientSession;
        this.callback = pairedDevicesDialog;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
