package app.stream;

import app.buffer.ByteBuffer2;
import app.sink.ByteSink;

import java.io.IOException;

public final class BufferSource extends ByteSource {
    public final ByteBuffer2<?> buffer;

    public BufferSource(ByteSink sink) {
        this.buffer = sink;
    }

    @Override
    public final int remaining() {
        ByteBuffer2<?> byteBuffer2 = this.buffer;
        // Unread bytes are writePosition minus readPosition; for example, 100 written and 40 read
        // leaves 60.
        return byteBuffer2.writePosition - byteBuffer2.readPosition;
    }

    @Override
    public final int read(byte[] target) throws IOException {
        int length = target.length;
        ByteBuffer2<?> byteBuffer2 = this.buffer;
        // Caps the request at the unread count, so readRaw is never asked for more than is
        // buffered.
        if (byteBuffer2.writePosition - byteBuffer2.readPosition < target.length) {
            length = byteBuffer2.writePosition - byteBuffer2.readPosition;
        }
        try {
            byteBuffer2.readRaw(target, length);
            return length;
        } catch (ByteBuffer2.BufferException e) {
            throw new IOException(e);
        }
    }
}
