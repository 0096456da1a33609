/*
 * Writes and reads a simple binary framing on Data streams, where every integer is big-endian as
 * DataOutputStream writes it. A Packet holds a type, a microsecond timestamp and a payload.
 * writePacket checks the packet against per-type rules before writing a 16-byte header followed by
 * the payload. writeItems sends a count and then six ints per CastVideoOption, and readFlag and
 * writeFlag exchange a single 0 or 1 int. A broken rule throws IllegalArgumentException("Failed
 * requirement.") before any byte reaches the stream.
 */
package app.media.codec;

public final class PacketCodec {

    /**
     * One framed unit of the stream; its field order matches the order writePacket puts on the
     * wire only for type and timestamp, with the length written between timestamp and payload.
     */
    public static final class Packet {

        public final int type;

        public final long timestampUs;

        public final byte[] bytes;

        public Packet(long timestampUs, int type, byte[] bytes) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(bytes, "bytes");
            this.type = type;
            this.timestampUs = timestampUs;
            this.bytes = bytes;
        }

        @Override
        public boolean equals(java.lang.Object other) {
            boolean equal;
            if (this == other) {
                equal = true;
            } else if (!(other instanceof app.media.codec.PacketCodec.Packet)) {
                equal = false;
            } else {
                var otherPacket = (app.media.codec.PacketCodec.Packet) other;
                if (this.type != otherPacket.type) {
                    equal = false;
                } else if (this.timestampUs != otherPacket.timestampUs) {
                    equal = false;
                } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bytes, otherPacket.bytes)) {
                    equal = false;
                } else {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit timestamp into an int by XOR of its high and low halves, then
            // hashes the payload by content: type 2, timestamp 0 and an empty payload give (62 +
            // 0) * 31 + 1 = 1923.
            int result = ((this.type * 31) + (int)(this.timestampUs ^ (this.timestampUs >>> 32))) * 31;
            return result + java.util.Arrays.hashCode(this.bytes);
        }

        @Override
        public java.lang.String toString() {
            // Prints every payload byte, so a packet near the 2 MiB limit yields a very long
            // string.
            return "Packet(type=" + this.type + ", timestampUs=" + this.timestampUs + ", bytes=" + java.util.Arrays.toString(this.bytes) + ")";
        }

    }

    public static final void writePacket(java.io.DataOutputStream output, app.media.codec.PacketCodec.Packet packet) {
        // The catch block also covers the requirement failures and any IOException, rethrowing
        // each unchanged through sneakyThrow.
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(output, "output");
            byte[] bytes = packet.bytes;
            int length = bytes.length;
            boolean valid;
            // Only types 1 through 5 are accepted.
            if (1 <= packet.type && 6 > packet.type) {
                valid = true;
            } else {
                valid = false;
            }
            if (!valid) {
                throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
            } else {
                if (packet.timestampUs >= 0L) {
                    valid = true;
                } else {
                    valid = false;
                }
                if (!valid) {
                    throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
                } else if (packet.type == 5) {
                    if (length == 8 && packet.timestampUs == 0L) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    if (!valid) {
                        throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
                    }
                } else if (packet.type == 4) {
                    // Type 4 has no payload and timestamp 0, so its frame is just the 16-byte
                    // header.
                    if (length == 0 && packet.timestampUs == 0L) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    if (!valid) {
                        throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
                    }
                } else {
                    // Types 1, 2 and 3 need 1 to 2097152 bytes (2 MiB), so an empty payload is
                    // rejected.
                    if (1 <= length && 2097153 > length) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                    if (!valid) {
                        throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
                    } else if (packet.type == 1 || packet.type == 3) {
                        // Types 1 and 3 are further capped at 65536 bytes; type 2 may use the full
                        // 2 MiB.
                        if (length <= 65536) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                        if (!valid) {
                            throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
                        }
                    }
                }
                // Header is 4 + 8 + 4 = 16 bytes: a type 5 packet takes 24 bytes in total, and a
                // 100-byte type 2 packet takes 116.
                output.writeInt(packet.type);
                output.writeLong(packet.timestampUs);
                output.writeInt(bytes.length);
                output.write(bytes);
            }
        } catch (java.lang.Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static final void writeItems(java.io.DataOutputStream output, java.util.ArrayList<app.media.codec.CastVideoOption> items) throws java.io.IOException {
        boolean valid;
        // Between 1 and 8 items are allowed; each item takes 24 bytes, so 3 items produce 4 + 72 =
        // 76 bytes.
        if (1 <= items.size() && 9 > items.size()) {
            valid = true;
        } else {
            valid = false;
        }
        if (!valid) {
            throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
        } else {
            output.writeInt(items.size());
            java.util.Iterator itemsIterator = items.iterator();
            while (itemsIterator.hasNext()) {
                var it = (app.media.codec.CastVideoOption) itemsIterator.next();
                // Field order here is the wire order a reader must follow for each item.
                output.writeInt(it.resolution);
                output.writeInt(it.width);
                output.writeInt(it.height);
                output.writeInt(it.fps);
                output.writeInt(it.codec);
                output.writeInt(it.bitrate);
            }
        }
    }

    public static final int readFlag(java.io.DataInputStream input) throws java.io.IOException {
        // The int is consumed before it is checked, so after an invalid value the stream is
        // already 4 bytes further on; a stream that ends early throws EOFException.
        int flag = input.readInt();
        boolean valid;
        if (flag == 0 || flag == 1) {
            valid = true;
        } else {
            valid = false;
        }
        if (!valid) {
            throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
        } else {
            return flag;
        }
    }

    public static final void writeFlag(java.io.DataOutputStream output, int flag) throws java.io.IOException {
        boolean valid;
        // Checked before writing, so an invalid flag leaves the stream untouched.
        if (flag == 0 || flag == 1) {
            valid = true;
        } else {
            valid = false;
        }
        if (!valid) {
            throw new java.lang.IllegalArgumentException("Failed requirement.".toString());
        } else {
            output.writeInt(flag);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable is thrown as is;
        // the RuntimeException return type only lets callers write "throw sneakyThrow(t)" so the
        // compiler sees the method end there.
        throw (T) thrown;
    }
}
