/*
 * Gives read-only access to files on an SMB server through smbj: listing directories, reading a
 * file from an offset, and reading one entry's metadata. The constructor opens one connection and
 * one authenticated session, and every later call reuses them. The session keeps at most one share
 * connected at a time, cached in tree and treeShare by ensureTree. resolveLocation turns each path
 * into a share and a backslash-separated path inside it, so a call on another share switches the
 * cached tree. When the config names no share, the first path segment picks the share, and the
 * root path lists the server's shares instead.
 */
package app.storage.remote;

import kotlin.jvm.internal.Intrinsics;
import selvivia.common.AppHelpers;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class SmbStorageClient implements RemoteAccess {
    public final StorageConfig config;
    public final SMBClient client;
    public final Session session;
    /**
     * The one connected share, or null before the first connect or after a failed one; treeShare
     * names it, and ensureTree changes the two together.
     */
    public DiskShare tree;
    public String treeShare;

    /**
     * Connects and authenticates at once, so a built client always holds a live session. With a
     * configured share it also connects that share here, so a wrong share name fails in the
     * constructor instead of on first use.
     */
    public SmbStorageClient(StorageConfig storageConfig) {
        Intrinsics.checkNotNullParameter(storageConfig, "config");
        String share = storageConfig.share;
        this.config = storageConfig;
        SmbConfig.Builder builder = SmbConfig.builder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // The read, write and transact timeouts and the socket timeout are all 15000 ms.
        builder.withTimeout(15000L, unit);
        builder.withSoTimeout(15000L, unit);
        SMBClient smbClient = new SMBClient(builder.build());
        this.client = smbClient;
        this.treeShare = "";
        try {
            String host = storageConfig.host;
            Connection connection = smbClient.connect(host, storageConfig.port);
            String username = storageConfig.username;
            char[] password = storageConfig.password.toCharArray();
            Intrinsics.checkNotNullExpressionValue(password, "this as java.lang.String).toCharArray()");
            String domain = storageConfig.domain;
            this.session = connection.authenticate(new AuthenticationContext(username, password, domain));
            if (share.length() > 0) {
                ensureTree(share);
            }
        } catch (Exception e) {
            // session and tree may still be null at this point; close() checks both for null, so
            // it can release the client even when connect or authenticate failed.
            close();
            // Rethrows the original exception unchanged, checked ones included, although the
            // constructor declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final ArrayList listFiles(String path) {
        try {
            Intrinsics.checkNotNullParameter(path, "path");
            // Without a configured share the root lists the server's shares
            if (this.config.share.length() == 0 && Intrinsics.areEqual(AppHelpers.normalizePath(path), "/")) {
                // Share enumeration goes over the srvsvc pipe on IPC$ (NetrShareEnum, level 1). If that
                // share is not a pipe share, the call fails; a busy pipe is retried once after a pause.
                RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(this.session);
                List<NetShareInfo1> shares = new ServerService(transport).getShares1();
                // Keep only shares whose type is 0
                ArrayList diskShares = new ArrayList<>();
                for (NetShareInfo1 o : shares) {
                    // Masking drops the upper 16 bits, so only the low type field decides: a type
                    // of 0x80000000 masks to 0 and is kept, while 1 or 3 is dropped.
                    if ((o.getType() & 0xffff) == 0) {
                        diskShares.add(o);
                    }
                }
                ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(diskShares, 10));
                Iterator iterator = diskShares.iterator();
                while (iterator.hasNext()) {
                    NetShareInfo1 diskShare = (NetShareInfo1) iterator.next();
                    String netName = diskShare.getNetName();
                    Intrinsics.checkNotNullExpressionValue(netName, "it.netName");
                    String sharePath = AppHelpers.joinPath("/", netName);
                    String name = diskShare.getNetName();
                    Intrinsics.checkNotNullExpressionValue(name, "it.netName");
                    // Each share appears as a directory at /name with size 0; mask 48 also sets
                    // the modified time to 0 and the version to empty.
                    result.add(new StorageEntry(sharePath, name, true, 0L, 0L, null, 48));
                }
                return result;
            }
            // Every other path, including the root of a configured share, resolves to a share and
            // an in-share path; moving to another share closes the previous tree.
            Pair<DiskShare, String> resolved = resolveLocation(path);
            DiskShare tree = resolved.getFirst();
            String smbPath = resolved.getSecond();
            EnumSet accessMask = EnumSet.of(AccessMask.FILE_LIST_DIRECTORY, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA);
            Set shareAccess = SMB2ShareAccess.ALL;
            EnumSet createOptions = EnumSet.noneOf(SMB2CreateOptions.class);
            // FILE_DIRECTORY_FILE makes the open fail when the path names a file, so listing a
            // file throws instead of returning data.
            createOptions.add(SMB2CreateOptions.FILE_DIRECTORY_FILE);
            createOptions.remove(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
            EnumSet attributes = EnumSet.noneOf(FileAttributes.class);
            attributes.add(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
            Directory directory = (Directory) tree.open(smbPath, accessMask, attributes, shareAccess, SMB2CreateDisposition.FILE_OPEN, createOptions);
            ArrayList entries;
            try {
                entries = new ArrayList<>();
                // All entries are copied out while the handle is open; the finally block closes
                // the handle even when iteration throws.
                Iterator<FileIdBothDirectoryInformation> iterator = directory.iterator();
                while (iterator.hasNext()) {
                    entries.add(iterator.next());
                }
            } finally {
                directory.close();
            }
            ArrayList filter = new ArrayList<>();
            for (Object o : entries) {
                FileIdBothDirectoryInformation entry = (FileIdBothDirectoryInformation) o;
                // Servers return . and .. entries; dropping them keeps callers from walking back
                // into the same or the parent directory.
                if (!CollectionsKt.listOf(new String[]{".", ".."}).contains(entry.getFileName())) {
                    filter.add(o);
                }
            }
            ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filter, 10));
            for (FileIdBothDirectoryInformation entry : (ArrayList<FileIdBothDirectoryInformation>) filter) {
                String fileName = entry.getFileName();
                Intrinsics.checkNotNullExpressionValue(fileName, "it.fileName");
                // Child paths are built from the caller's path, not from the SMB path, so results
                // stay in the caller's namespace: /docs/a plus b.txt gives a slash path under
                // /docs/a, with no backslashes and no root prefix.
                String entryPath = AppHelpers.joinPath(path, fileName);
                String name = entry.getFileName();
                Intrinsics.checkNotNullExpressionValue(name, "it.fileName");
                // 0x10 is the directory attribute bit: attributes 0x30 give true, 0x20 gives
                // false.
                boolean isDirectory = (entry.getFileAttributes() & 0x10L) != 0L;
                long size = entry.getEndOfFile();
                long modified = entry.getLastWriteTime().toEpochMillis();
                // Mask 32 empties only the version, so the size and last-write time stay as the
                // server reported them.
                result.add(new StorageEntry(entryPath, name, isDirectory, size, modified, null, 32));
            }
            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final InputStream openRead(long offset, String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        if (offset < 0L) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Pair<DiskShare, String> resolved = resolveLocation(path);
        DiskShare tree = resolved.getFirst();
        String smbPath = resolved.getSecond();
        Set access = SetsKt.setOf(AccessMask.GENERIC_READ);
        EnumSet attributes = EnumSet.noneOf(FileAttributes.class);
        // Sharing for reading only lets other clients open the file for reading at the same time;
        // their opens for writing or deleting fail while this handle is open.
        Set shareAccess = SetsKt.setOf(SMB2ShareAccess.FILE_SHARE_READ);
        SMB2CreateOptions nonDirectory = SMB2CreateOptions.FILE_NON_DIRECTORY_FILE;
        Set options = SetsKt.setOf(nonDirectory);
        EnumSet createOptions = EnumSet.copyOf(options);
        // FILE_NON_DIRECTORY_FILE makes the open fail when the path names a directory.
        createOptions.add(nonDirectory);
        createOptions.remove(SMB2CreateOptions.FILE_DIRECTORY_FILE);
        EnumSet fileAttributes = attributes != null ? EnumSet.copyOf((Collection) attributes) : EnumSet.noneOf(FileAttributes.class);
        fileAttributes.remove(FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
        File file = (File) tree.open(smbPath, access, fileAttributes, shareAccess, SMB2CreateDisposition.FILE_OPEN, createOptions);
        return new SmbFileInputStream(offset, file);
    }

    @Override
    public final StorageEntry stat(String path) throws IOException {
        Intrinsics.checkNotNullParameter(path, "path");
        StorageConfig config = this.config;
        if (config.share.length() == 0 && Intrinsics.areEqual(AppHelpers.normalizePath(path), "/")) {
            return new StorageEntry("/", config.host, true, 0L, 0L, null, 48);
        }
        Pair<DiskShare, String> resolved = resolveLocation(path);
        DiskShare tree = resolved.getFirst();
        String smbPath = resolved.getSecond();
        DiskEntry entry = tree.open(smbPath, EnumSet.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
        FileAllInformation information;
        try {
            information = entry.getFileInformation();
        } catch (Throwable th) {
            // The handle is closed on failure too; an error from that close is attached as
            // suppressed, so the exception thrown is the original one.
            try {
                entry.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        entry.close();
        // The name comes from the raw path: /a/b.txt gives b.txt, a path without a slash is its
        // own name, and /a/ gives an empty name.
        String name = StringsKt.substringAfterLast(path, '/', path);
        long size = information.getStandardInformation().getEndOfFile();
        return new StorageEntry(AppHelpers.normalizePath(path), name, information.getStandardInformation().isDirectory(), size, information.getBasicInformation().getLastWriteTime().toEpochMillis(), null, 32);
    }

    @Override
    public final void close() {
        try {
            Share tree = this.tree;
            if (tree != null) {
                tree.close();
            }
        } catch (Throwable th) {
        }
        Session session = this.session;
        if (session != null) {
            try {
                session.logoff();
            } catch (Throwable th2) {
            }
        }
        this.client.close();
    }

    /**
     * Reuses the connected share when it has the requested name; otherwise it closes the old share
     * and connects the new one. tree is set to null before connecting, so if connectShare throws,
     * the next call tries again instead of reusing a closed share. The cast throws
     * ClassCastException when the named share is not a disk share.
     */
    public final DiskShare ensureTree(String share) throws IOException {
        if (this.tree == null || !Intrinsics.areEqual(this.treeShare, share)) {
            Share tree = this.tree;
            if (tree != null) {
                tree.close();
            }
            this.tree = null;
            Session session = this.session;
            this.tree = (DiskShare) session.connectShare(share);
            this.treeShare = share;
        }
        DiskShare tree2 = this.tree;
        Intrinsics.checkNotNull(tree2);
        return tree2;
    }

    /**
     * Example: with no configured share, /docs/a/b.txt resolves to share docs and in-share path
     * /a/b.txt. After joining with root, leading slashes are removed and slashes become
     * backslashes, so a joined /x/a/b.txt becomes x\a\b.txt.
     */
    public final Pair<DiskShare, String> resolveLocation(String path) throws IOException {
        StorageLocation location = StorageLocation.of(this.config, path);
        StorageConfig locationConfig = location.config;
        DiskShare tree = ensureTree(locationConfig.share);
        String joinPath = AppHelpers.joinPath(locationConfig.root, location.path);
        String smbPath = StringsKt.replace(StringsKt.trimStart(joinPath, '/'), '/', '\\', false);
        return new Pair<>(tree, smbPath);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e), so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
