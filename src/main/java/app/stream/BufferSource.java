/*
 * Adapts an SMB library Buffer to ByteSource and reads from the buffer's current read position.
 * read copies at most target.length bytes, fewer when the buffer holds less, and returns the
 * count. A buffer exception is rethrown as IOException.
 */
package app.stream;

import com.hierynomus.protocol.commons.buffer.Buffer;

import java.io.IOException;

public final class BufferSource extends ByteSource {
    public final Buffer<?> buffer;

    public BufferSource(Buffer<?> sink) {
        this.buffer = sink;
    }

    @Override
    public final int remaining() {
        Buffer<?> byteBuffer2 = this.buffer;
        // Unread bytes are the write position minus the read position; for example, 100 written
        // and 40 read leaves 60.
        return byteBuffer2.available();
    }

    @Override
    public final int read(byte[] target) throws IOException {
        int length = target.length;
        Buffer<?> byteBuffer2 = this.buffer;
        // The count is the smaller of the target size and the bytes available; for a 64-byte
        // target with 20 available, 20 are read and 20 returned, and an empty buffer returns 0.
        if (byteBuffer2.available() < target.length) {
            length = byteBuffer2.available();
        }
        try {
            byteBuffer2.readRawBytes(target, 0, length);
            return length;
        } catch (Buffer.BufferException e) {
            throw new IOException(e);
        }
    }
}
