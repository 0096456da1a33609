package app.storage.remote;

import java.io.InputStream;

import m2.q_2;
import n2.r_2;
import n2.s_2;

public final class SmbFileInputStream extends InputStream {
	public long position;
	public final m3.f handle;

	public SmbFileInputStream(long position, m3.f handle) {
        super();
        this.position = position;
		this.handle = handle;
	}

	@Override
	public int read() {
		byte[] output = new byte[1];
		int count = read(output, 0, 1);
		return count == -1 ? -1 : output[0] & 0xff;
	}

	@Override
	public int read(byte[] output, int offset, int length) {
		if (length == 0) return 0;
		m3.b_2 entry = handle;
		m3.j_2 share = (m3.e_2) entry.e;
		m2.h_2 fileId = entry.f;
		s_2 response = (s_2) m3.j_2.b(
			share.c(new r_2(share.h, fileId, share.m, share.f, position, Math.min(length, share.i))),
			"Read", fileId, m3.j_2.q, share.j);
		int count;
		// 0xC0000011 is the end-of-file status
		if (((q_2) response.a).j == 3221225489L) {
			count = -1;
		} else {
			byte[] data = response.f;
			count = Math.min(length, data.length);
			System.arraycopy(data, 0, output, offset, count);
		}
		if (count > 0) position += count;
		return count;
	}

	@Override
	public void close() {
		handle.b();
	}
}
