/*
 * Serves bytes from the front of an array, limited to the length given rather than the array size.
 * position and remaining move together, so their sum always equals that length.
 */
package app.stream;

public final class ByteArraySource extends ByteSource {
    public final byte[] data;
    public int position;
    public int remaining;

    public ByteArraySource(byte[] data, int length) {
        this.data = data;
        this.position = 0;
        this.remaining = length;
    }

    @Override
    public final int remaining() {
        return this.remaining;
    }

    @Override
    public final int read(byte[] target) {
        int length = target.length;
        int available = this.remaining;
        // The read is capped at what is left; for length 10 and a 4-byte target, reads return 4,
        // 4, 2 and then 0.
        if (length > available) {
            length = available;
        }
        System.arraycopy(this.data, this.position, target, 0, length);
        this.position += length;
        this.remaining -= length;
        return length;
    }
}
