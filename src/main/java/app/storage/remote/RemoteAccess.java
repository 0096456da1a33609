/*
 * Contract shared by the remote storage clients: list a directory, stat one path, open a stream at
 * a byte offset, and close to release the client.
 */
package app.storage.remote;

import com.jcraft.jsch.SftpException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public interface RemoteAccess extends Closeable {
    ArrayList<StorageEntry> listFiles(String path);

    StorageEntry stat(String path) throws SftpException, IOException;

    InputStream openRead(long offset, String path) throws IOException;
}
