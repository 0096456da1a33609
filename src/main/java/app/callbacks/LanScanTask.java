package app.callbacks;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import app.storage.remote.HostProbe;
import app.storage.remote.LongByteSelector;
import app.storage.remote.NetBios;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Probes every host of the site-local IPv4 subnets and hands each one that answers to the UI thread. */
public final class LanScanTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    /**
     * Shared with the dialog and with each AddSmbHostRunnable, so a single flag stops both the
     * scan and the adding of rows.
     */
    public final AtomicBoolean cancelled;
    public final RemoteStorageDockerActivity activity;
    public final AlertDialog dialog;
    public final kotlin.jvm.internal.Ref.IntRef found;
    public final LinearLayout listLayout;

    public LanScanTask(AlertDialog dialog, LinearLayout listLayout, RemoteStorageDockerActivity activityRef, AtomicBoolean cancelled, kotlin.jvm.internal.Ref.IntRef found) {
        super(0);
        this.cancelled = cancelled;
        this.activity = activityRef;
        this.dialog = dialog;
        this.found = found;
        this.listLayout = listLayout;
    }

    @Override
    public final Object invoke() {
        try {
            AtomicBoolean atomicBoolean = this.cancelled;
            RemoteStorageDockerActivity activityRef = this.activity;
            CancelledSupplier cancelSupplier = new CancelledSupplier(atomicBoolean, activityRef);
            AlertDialog alertDialog = this.dialog;
            kotlin.jvm.internal.Ref.IntRef found = this.found;
            LinearLayout listLayout = this.listLayout;
            // getNetworkInterfaces can throw SocketException, which ends the scan through the
            // catch below.
            ArrayList<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(networkInterfaces, "list(NetworkInterface.getNetworkInterfaces())");
            ArrayList<NetworkInterface> upInterfaces = new ArrayList<>();
            Iterator<NetworkInterface> it = networkInterfaces.iterator();
            while (it.hasNext()) {
                NetworkInterface networkInterface = it.next();
                // Loopback is skipped because it has no neighbours to find.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    upInterfaces.add(networkInterface);
                }
            }
            ArrayList<InterfaceAddress> interfaceAddresses = new ArrayList<>();
            for (NetworkInterface networkInterface : upInterfaces) {
                List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(addresses, "it.interfaceAddresses");
                kotlin.collections.CollectionsKt.addAll(interfaceAddresses, addresses);
            }
            ArrayList<InterfaceAddress> siteLocalAddresses = new ArrayList<>();
            for (InterfaceAddress address : interfaceAddresses) {
                if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress()) {
                    siteLocalAddresses.add(address);
                }
            }
            // A LinkedHashSet drops hosts seen twice when two interfaces share a subnet, and keeps
            // probe order.
            AbstractCollection<String> hosts = new LinkedHashSet<>();
            for (InterfaceAddress address : siteLocalAddresses) {
                // Each byte is masked with 0xff before it is shifted in, so 192 adds 0xc0 and not
                // a sign-extended negative value.
                byte[] bytes = address.getAddress().getAddress();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "bytes");
                long local = 0L;
                for (int index = 0; index < bytes.length; index++) {
                    local = (local << 8) | (bytes[index] & 0xffL);
                }
                // the prefix is clamped to /22../30 so a subnet never has more than 1022 hosts
                long mask = (0xffffffffL << (32 - kotlin.ranges.RangesKt.coerceIn(address.getNetworkPrefixLength(), 22, 30))) & 0xffffffffL;
                long network = local & mask;
                long broadcast = (mask ^ 0xffffffffL) | network;
                // Only addresses strictly between network and broadcast are probed, so a /24 gives
                // at most .1 to .254.
                long current = network;
                while (true) {
                    current++;
                    if (current >= broadcast) {
                        break;
                    }
                    // The device's own address is skipped. The 1024 limit applies to the total
                    // across all subnets, not to each one.
                    if (current != local && hosts.size() < 1024) {
                        // dotted quad, highest octet first
                        hosts.add(kotlin.collections.CollectionsKt.joinToString(kotlin.ranges.IntProgression.Companion.fromClosedRange(3, 0, -1), ".", "", "", -1, "...", new LongByteSelector(current)));
                    }
                }
            }
            // Up to 24 probes run at the same time.
            ExecutorService executor = Executors.newFixedThreadPool(24);
            ExecutorCompletionService completionService = new ExecutorCompletionService(executor);
            try {
                for (String host : hosts) {
                    completionService.submit(new HostProbe(host, cancelSupplier));
                }
                int pendingCount = hosts.size();
                // The 200 ms poll lets cancellation or interruption end the wait at most that long
                // after it happens.
                while (pendingCount > 0 && !((Boolean) cancelSupplier.invoke()) && !Thread.currentThread().isInterrupted()) {
                    Future future = completionService.poll(200L, TimeUnit.MILLISECONDS);
                    if (future == null) {
                        continue;
                    }
                    // Only a finished probe lowers the count, so the loop waits for every
                    // submitted host unless it is cancelled.
                    pendingCount--;
                    NetBios.Host host = (NetBios.Host) future.get();
                    // A null result means the host did not answer and gets no row.
                    if (host != null) {
                        activityRef.runOnUiThread(new AddSmbHostRunnable(atomicBoolean, activityRef, alertDialog, found, listLayout, host));
                        kotlin.Unit unit = kotlin.Unit.INSTANCE;
                    }
                }
            } finally {
                // Runs on every exit, including cancel and error, and interrupts any probes still
                // running.
                executor.shutdownNow();
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
