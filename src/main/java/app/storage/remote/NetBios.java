/*
 * Asks a host for its name with a NetBIOS node status query over UDP port 137 and parses the reply
 * by hand. resolveName builds the query and checks the reply's id and flags. It then walks
 * questions and answers with readUnsignedShort and skipName, which bound every read by the
 * received length and throw on overrun. Any network or parse error becomes an empty string. Host
 * pairs an address with the name found.
 */
package app.storage.remote;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

public final class NetBios {
	public static final NetBios INSTANCE = new NetBios();

	// Sends a node status query for the wildcard name and returns the first unique name, or "" on failure
	public static String resolveName(NetBios byteSelector, String address) {
		byte[] buffer;
		DatagramPacket packet;
		int transactionId;
		int position;
		try (DatagramSocket socket = new DatagramSocket()) {
            // With no reply within 450 ms, receive throws and the method returns "".
            socket.setSoTimeout(450);
            socket.connect(InetAddress.getByName(address), 137);
            buffer = new byte[50];
			// A random 16-bit id goes big-endian into bytes 0-1 and must come back unchanged in
			// the reply.
			transactionId = ThreadLocalRandom.current().nextInt(65536);
			buffer[0] = (byte) (transactionId >> 8);
			buffer[1] = (byte) transactionId;
			// Bytes 4-5 are the question count, set to 1.
			buffer[5] = 1;
			// Label length 32: the 16-byte name becomes 32 encoded characters at bytes 13-44, and
			// byte 45 stays 0 to end the name.
			buffer[12] = 32;
			byte[] name = new byte[16];
			name[0] = '*';
			for (int i = 0; i < name.length; i++) {
				// Each byte splits into two nibbles added to 'A': '*' (0x2A) becomes "CK" and zero
				// padding becomes "AA".
				buffer[13 + i * 2] = (byte) ('A' + ((name[i] & 0xff) >> 4));
				buffer[14 + i * 2] = (byte) ('A' + (name[i] & 0x0f));
			}
			// Query type 33 (node status) and class 1 fill bytes 46-49.
			buffer[47] = 33;
			buffer[49] = 1;
			socket.send(new DatagramPacket(buffer, buffer.length));
			packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			buffer = packet.getData();
			if (readUnsignedShort(packet, buffer, 0) != transactionId
				|| (readUnsignedShort(packet, buffer, 2) & 0x800f) != 0x8000) {
                throw new IllegalArgumentException("Failed requirement.");
            }
			// The 12-byte header is followed by questions, each a name plus 4 bytes of type and
			// class.
			position = 12;
			int questions = readUnsignedShort(packet, buffer, 4);
			for (int i = 0; i < questions; i++) {
				position = skipName(packet, buffer, position) + 4;
			}
			int answers = readUnsignedShort(packet, buffer, 6);
			for (int i = 0; i < answers; i++) {
				position = skipName(packet, buffer, position);
				int type = readUnsignedShort(packet, buffer, position);
				int dataLength = readUnsignedShort(packet, buffer, position + 8);
				// The record header after the name holds type, class, a 4-byte TTL and a data
				// length at offset 8, hence the 10-byte skip.
				position += 10;
				if (position + dataLength > packet.getLength()) throw new IllegalArgumentException("Failed requirement.");
				if (type == 33 && dataLength > 0) {
					// The data starts with a name count, then 18 bytes per name: 15 characters, a
					// suffix byte and 2 flag bytes.
					int count = buffer[position] & 0xff;
					if (1 + count * 18 > dataLength) throw new IllegalArgumentException("Failed requirement.");
					for (int j = 0; j < count; j++) {
						int offset = position + 1 + j * 18;
						// The first name with suffix 0 and the group bit clear is returned.
						if (buffer[offset + 15] == 0 && (readUnsignedShort(packet, buffer, offset + 16) & 0x8000) == 0) {
							// Trailing space padding is stripped and control characters are
							// dropped.
							String trimmed = new String(buffer, offset, 15, kotlin.text.Charsets.US_ASCII).strip();
							StringBuilder builder = new StringBuilder();
							for (int k = 0; k < trimmed.length(); k++) {
								char character = trimmed.charAt(k);
								if (character >= ' ') builder.append(character);
							}
							return builder.toString();
						}
					}
				}
				position += dataLength;
			}
		} catch (Throwable error) {
			return "";
		}
		return "";
	}

	public static int readUnsignedShort(DatagramPacket packet, byte[] buffer, int position) {
		// Both bytes must lie inside the received length; position 10 with length 11 throws.
		if (position < 0 || position + 1 >= packet.getLength()) throw new IllegalArgumentException("Failed requirement.");
		return ((buffer[position] & 0xff) << 8) | (buffer[position + 1] & 0xff);
	}

	public static int skipName(DatagramPacket packet, byte[] buffer, int position) {
		while (position < packet.getLength()) {
			int label = buffer[position] & 0xff;
			// Top two bits set mark a 2-byte compression pointer, which is stepped over rather
			// than followed.
			if ((label & 192) == 192) {
				if (position + 1 >= packet.getLength()) throw new IllegalArgumentException("Failed requirement.");
				return position + 2;
			}
			position += 1;
			if (label == 0) return position;
			if (label > 63) throw new IllegalArgumentException("Failed requirement.");
			position += label;
		}
		throw new IllegalStateException("Invalid NetBIOS name");
	}

	public static final class Host {
		public final String address;
		public final String name;

		public Host(String address, String name) {
			this.address = address;
			this.name = name;
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Host)) return false;
			Host other = (Host) o;
			return Objects.equals(address, other.address) && Objects.equals(name, other.name);
		}

		@Override
		public final int hashCode() {
			return address.hashCode() * 31 + name.hashCode();
		}

		@Override
		public final String toString() {
			return "Host(address=" + address + ", name=" + name + ")";
		}
	}
}
