package app.storage.remote;

public final class LongByteSelector extends u4.j_2 implements t4.l_2 {
	public final long value;

	@Override
	public Object a(Object $byteIndex) {
		int shift = ((Number) $byteIndex).intValue() * 8;
		return String.valueOf((value >> shift) & 0xff);
	}

    public LongByteSelector(long $staticFingerprint) {
        super(1);
        this.value = $staticFingerprint;
    }
}
