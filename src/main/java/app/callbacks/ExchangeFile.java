/*
 * Holds one file of an exchange: a fixed id, name, MIME type and text flag, plus a location, size,
 * state and received count that can change. The constructor fills in defaults from a bit mask
 * before its null checks. equals, hashCode and toString cover all eight fields.
 */
package app.callbacks;

import java.util.UUID;

import util.HashUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ExchangeFile {

    public final String id;

    public final String name;

    public final String mime;

    public final boolean text;

    public String state;

    public String uri;

    public long size;

    public long received;

    public ExchangeFile(String idValue, String uriValue, String nameValue, String mimeValue, long sizeValue, String stateValue, boolean textFlag, int bitmask) {
            // Set bits in the mask select the default id, state and text flag
            idValue = ((bitmask & 1) != 0) ? UUID.randomUUID().toString() : idValue;
                // Example: mask 97 has bits 1, 32 and 64 set, which gives a random UUID id and the
                // state "pending". Bit 128 is clear, so the text flag passed in is kept.
                stateValue = ((bitmask & 32) != 0) ? "pending" : stateValue;
                textFlag = ((bitmask & 128) != 0) ? false : textFlag;
                // These checks run after the defaults are applied, so a null id or state is
                // accepted when its mask bit supplies the value. uri and mime may stay null.
                Intrinsics.checkNotNullParameter(idValue, "id");
                Intrinsics.checkNotNullParameter(nameValue, "name");
                Intrinsics.checkNotNullParameter(stateValue, "state");
                this.id = idValue;
                this.uri = uriValue;
                this.name = nameValue;
                this.mime = mimeValue;
                this.size = sizeValue;
                this.state = stateValue;
                this.received = 0L;
                this.text = textFlag;
                        }

                        public final boolean equals(Object obj) {
                        if (this == obj) {
                        return true;
                        }
                        if (!(obj instanceof ExchangeFile)) {
                        return false;
                        }
                        ExchangeFile other = (ExchangeFile)obj;
                        // The mutable fields take part in equality, so two entries with the same
                        // id stop being equal once their state or received count differs.
                        return Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.uri, other.uri) && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.mime, other.mime) && this.size == other.size && Intrinsics.areEqual(this.state, other.state) && this.received == other.received && this.text == other.text;
                        }

                        /**
                         * The hash also follows the mutable fields, so an instance changed while
                         * it sits in a hash set, or serves as a hash map key, can no longer be
                         * found.
                         */
                        public final int hashCode() {
                        int hash = HashUtils.hashStep(this.uri, this.id.hashCode() * 31, 31);
                        hash = HashUtils.hashStep(this.name, hash, 31);
                        hash = HashUtils.hashStep(this.mime, hash, 31);
                        hash = HashUtils.hashStep(this.state, (hash + (int) (this.size ^ this.size >>> 32)) * 31, 31);
                        return (hash + (int) (this.received ^ this.received >>> 32)) * 31 + (this.text ? 1 : 0);
                        }

                        public final String toString() {
                        return "ExchangeFile(id=" + this.id + ", uri=" + this.uri + ", name=" + this.name + ", mime=" + this.mime + ", size=" + this.size + ", state=" + this.state + ", received=" + this.received + ", text=" + this.text + ")";
                        }
                        }
