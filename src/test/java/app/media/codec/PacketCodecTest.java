package app.media.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.callbacks.MediaCastTask;
import com.selvivia.src.MediaCastService;
import com.selvivia.src.PacketWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The cast socket's frames as the cast writes them, read back as the device reads them. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {
    private final MediaCastService service = Robolectric.buildService(MediaCastService.class).create().get();

    private static void readPacket(DataInputStream in, int type, long timestampUs, byte[] bytes) throws Exception {
        assertEquals(type, in.readInt());
        assertEquals(timestampUs, in.readLong());
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        assertArrayEquals(bytes, payload);
    }

    @Test
    public void eachPacketTheCastSendsReadsBack() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sink);
        ArrayList<CastVideoOption> options = new ArrayList<>(Arrays.asList(
                new CastVideoOption(1080, 1080, 1920, 60, 2, 16_000_000), new CastVideoOption(720, 720, 1280, 30, 1, 4_000_000)));
        PacketCodec.writeItems(out, options);
        PacketCodec.writeFlag(out, 1);
        byte[] size = ByteBuffer.allocate(8).putInt(1080).putInt(1920).array();
        byte[] config = {0, 0, 0, 1, 0x67, 0x42};
        byte[] frame = new byte[300_000];
        Arrays.fill(frame, (byte) 7);
        byte[] audio = new byte[3840];
        Arrays.fill(audio, (byte) -3);
        service.writePacket(out, new PacketCodec.Packet(0L, 5, size));
        service.writePacket(out, new PacketCodec.Packet(0L, 1, config));
        service.writePacket(out, new PacketCodec.Packet(16_666L, 2, frame));
        new PacketWriter(service, out).invoke(20_000L, audio);
        service.writePacket(out, new PacketCodec.Packet(0L, 4, new byte[0]));
        // No write is left pending for the stall watchdog.
        assertEquals(0L, service.writeStartedAt);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sink.toByteArray()));
        assertEquals(2, in.readInt());
        for (CastVideoOption option : options) {
            int[] fields = {option.resolution, option.width, option.height, option.fps, option.codec, option.bitrate};
            for (int field : fields) assertEquals(field, in.readInt());
        }
        assertEquals(1, PacketCodec.readFlag(in));
        readPacket(in, 5, 0L, size);
        readPacket(in, 1, 0L, config);
        readPacket(in, 2, 16_666L, frame);
        readPacket(in, 3, 20_000L, audio);
        readPacket(in, 4, 0L, new byte[0]);
        assertEquals(-1, in.read());
    }

    @Test
    public void truncatedOrOversizedPacketsAndFlagsAreRefused() throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sink);
        // A size packet cut to one int, audio over 64 KiB, a frame over 2 MiB, an end with a payload:
        // each is refused before anything reaches the stream.
        assertThrows(IllegalArgumentException.class, () -> service.writePacket(out, new PacketCodec.Packet(0L, 5, new byte[4])));
        assertThrows(IllegalArgumentException.class, () -> new PacketWriter(service, out).invoke(0L, new byte[65_537]));
        assertThrows(IllegalArgumentException.class, () -> service.writePacket(out, new PacketCodec.Packet(0L, 2, new byte[2_097_153])));
        assertThrows(IllegalArgumentException.class, () -> service.writePacket(out, new PacketCodec.Packet(0L, 4, new byte[1])));
        assertThrows(IllegalArgumentException.class, () -> service.writePacket(out, new PacketCodec.Packet(-1L, 3, new byte[1])));
        assertEquals(0, sink.size());
        assertEquals(0L, service.writeStartedAt);
        // The peer's flag cut short ends the read; a flag other than 0 or 1 is refused.
        assertThrows(EOFException.class, () -> PacketCodec.readFlag(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, 1}))));
        assertThrows(IllegalArgumentException.class, () -> PacketCodec.readFlag(new DataInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 2}))));
    }
    @Test
    public void aWriteStalledForMoreThanThreeSecondsLosesItsSocket() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            server.setReceiveBufferSize(4096);
            Socket socket = new Socket();
            socket.setSendBufferSize(4096);
            socket.connect(new InetSocketAddress(loopback, server.getLocalPort()));
            // The device takes the connection and reads nothing.
            try (Socket device = server.accept()) {
                service.clientSocket = socket;
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                AtomicReference<Exception> failure = new AtomicReference<>();
                Thread writer = new Thread(() -> {
                    try {
                        service.writePacket(out, new PacketCodec.Packet(0L, 2, new byte[2_097_152]));
                    } catch (Exception e) {
                        failure.set(e);
                    }
                });
                writer.start();
                writer.join(500);
                assertTrue(writer.isAlive());
                new MediaCastTask(service, 0).run();
                assertFalse(socket.isClosed());
                ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
                new MediaCastTask(service, 0).run();
                writer.join(5000);
                assertFalse(writer.isAlive());
                assertTrue(socket.isClosed());
                assertTrue(failure.get() instanceof java.io.IOException);
                assertEquals(0L, service.writeStartedAt);
            }
        }
    }
}
