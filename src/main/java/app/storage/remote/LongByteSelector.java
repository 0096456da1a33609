/*
 * Maps byte index n to the decimal text of byte n of value, least significant first: index 1 of
 * 0x0A0B0C0D gives "12".
 */
package app.storage.remote;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LongByteSelector extends Lambda implements Function1 {
	public final long value;

	@Override
	public Object invoke(Object $byteIndex) {
		int shift = ((Number) $byteIndex).intValue() * 8;
		return String.valueOf((value >> shift) & 0xff);
	}

    public LongByteSelector(long address) {
        super(1);
        this.value = address;
    }
}
