/*
 * Owns a UDP socket on a system-chosen port and a single-thread executor that runs a TaskRunner
 * for it. It also offers a static probe that checks whether a LAN peer answers a challenge. The
 * constructor opens the socket, records its local port and starts the runner at once, and close
 * shuts both down. probe works independently with its own short-lived socket.
 */
package app.pairing;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.transfer2.TaskRunner;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlin.Result.Failure;
import kotlin.jvm.internal.Intrinsics;

public final class UdpPeerSocket implements Closeable {
    public static final PeerProber prober = new PeerProber();
    public final String name;
    /**
     * Port supplied by the caller, kept apart from localPort. ServiceRegistrationTask reuses it to
     * open a replacement socket and to register the service.
     */
    public final int port;
    public final DatagramSocket socket;
    public final ExecutorService executor;

    public final int localPort;

    public UdpPeerSocket(String id, int port) throws SocketException {
        Intrinsics.checkNotNullParameter(id, "id");
        this.name = id;
        this.port = port;
        // Binding port 0 lets the system pick a free port, which is read back into localPort.
        this.socket = new DatagramSocket(0);
        this.executor = Executors.newSingleThreadExecutor();
        this.localPort = this.socket.getLocalPort();
        this.executor.execute(new TaskRunner(11, this));
    }

    @Override
    public final void close() {
        this.socket.close();
        // Closing the socket first makes a receive blocked on it throw. shutdownNow then
        // interrupts the executor's thread.
        this.executor.shutdownNow();
    }

    public static final class PeerProber {
        // Sends up to two probes with a random nonce and expects the peer to echo its id, port and the nonce.
        public static boolean probe(LanPeer peer, int port) {
            Intrinsics.checkNotNullParameter(peer, "peer");
            Object result;
            try {
                // Each probe uses a new socket, which closeFinally closes on both the normal and
                // the failing path.
                DatagramSocket datagramSocket = new DatagramSocket();
                boolean matched = false;
                try {
                    // connect fixes the destination, so send needs no address and receive accepts
                    // datagrams only from that host and port.
                    datagramSocket.connect(new InetSocketAddress(peer.host, port));
                    // Each receive waits at most 750 ms, so a silent peer costs about 1.5 s over
                    // the two attempts.
                    datagramSocket.setSoTimeout(750);
                    String str = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(str, "randomUUID().toString()");
                    // A UUID without dashes gives a 32-character hex nonce, fresh for each probe.
                    String nonce = StringsKt.replace(str, "-", "", false);
                    byte[] bArr = "RP1 ".concat(nonce).getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bArr, "this as java.lang.String).getBytes(charset)");
                    // The same packet is sent again if the first reply times out, fails or does
                    // not match.
                    for (int attempt = 0; attempt < 2; attempt++) {
                        datagramSocket.send(new DatagramPacket(bArr, bArr.length));
                        try {
                            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                            // Replies longer than 512 bytes are cut off and therefore fail the
                            // comparison. Timeouts and receive errors fall to the empty catch and
                            // move on to the next attempt.
                            datagramSocket.receive(answer);
                            byte[] data = answer.getData();
                            Intrinsics.checkNotNullExpressionValue(data, "answer.data");
                            // For example, for id a1 with advertised port 5000, the expected reply
                            // is "RP1 a1 5000 " followed by the nonce. The port in the reply is
                            // peer.port, not the probed port.
                            String expected = "RP1 " + peer.id + " " + peer.port + " " + nonce;
                            if (Intrinsics.areEqual(new String(data, 0, answer.getLength(), Charsets.UTF_8), expected)) {
                                matched = true;
                                break;
                            }
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Throwable th) {
                    // Closes the socket, keeping the original error, before the error reaches the
                    // outer catch.
                    kotlin.io.CloseableKt.closeFinally(datagramSocket, th);
                    throw th;
                }
                kotlin.io.CloseableKt.closeFinally(datagramSocket, null);
                if (matched) {
                    return true;
                }
                result = Boolean.FALSE;
            } catch (Throwable th) {
                // Any failure, such as a failed connect or send, is captured instead of
                // propagated.
                result = new Failure(th);
            }
            // A captured failure maps to false, so probe never throws and returns true only on an
            // exact echo.
            return (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
        }
    }
}
