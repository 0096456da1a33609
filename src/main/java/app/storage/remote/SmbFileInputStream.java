package app.storage.remote;

import com.hierynomus.smbj.share.File;

import java.io.InputStream;

public final class SmbFileInputStream extends InputStream {
	public long position;
	public final File handle;

	public SmbFileInputStream(long position, File handle) {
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
		// -1 at the end of the file (status 0xC0000011); one read asks for at most the share's
		// maximum read size
		int count = handle.read(output, position, offset, length);
		if (count > 0) position += count;
		return count;
	}

	@Override
	public void close() {
		handle.close();
	}
}
