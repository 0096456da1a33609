package app.storage.remote;

import selvivia.common.AppHelpers;
import ext.Extensions;
import app.subscription.v_2;
import m2.r_2;
import app.async.k0_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SMB access through one client and one authenticated session, with at most one connected tree at
 * a time. ensureTree switches that tree whenever a path resolves to another share.
 */
public final class SmbStorageClient implements RemoteAccess {
    public final StorageConfig config;
    public final c3.b_2 client;
    public final l3.c_2 session;
    public m3.e_2 tree;
    public String treePath;

    public SmbStorageClient(StorageConfig storageConfig) {
        u4.Intrinsics.e(storageConfig, "config");
        String share = storageConfig.share;
        this.config = storageConfig;
        Object clientDefault = c3.b_2.h;
        c3.c_2.a_2 builder = c3.c_2.a();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // All three timeouts are 15000 ms. TimeUnit.MILLISECONDS.toMillis returns its argument
        // unchanged.
        long timeoutMillis = unit.toMillis(15000L);
        c3.c_2 builderConfig = builder.a;
        builderConfig.k = timeoutMillis;
        unit.toMillis(15000L);
        builderConfig.o = unit.toMillis(15000L);
        builder.b(15000, unit);
        c3.b_2 smbClient = new c3.b_2(builder.a());
        this.client = smbClient;
        this.treePath = "";
        // If connect, login or the first tree connect throws, close releases whatever is already
        // open and the exception propagates. session and tree are still null then, and close skips
        // null fields.
        try {
            String host = storageConfig.host;
            f3.a_2 connection = smbClient.a(storageConfig.port, host);
            String username = storageConfig.username;
            char[] password = storageConfig.password.toCharArray();
            u4.Intrinsics.d(password, "this as java.lang.String).toCharArray()");
            String domain = storageConfig.domain;
            this.session = connection.U(new d3.b_2(username, password, domain));
            // An empty share connects no tree here. Listing "/" then enumerates the server's
            // shares.
            if (share.length() > 0) {
                ensureTree(share);
            }
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    @Override
    public final ArrayList listFiles(String path) {
        try {
            u4.Intrinsics.e(path, "path");
            // Without a configured share the root lists the server's shares
            if (this.config.share.length() == 0 && u4.Intrinsics.a(AppHelpers.normalizePath(path), "/")) {
                a4.c_2 service = a4.c_2.SRVSVC;
                l3.c_2 smbSession = this.session;
                // Share enumeration goes over a pipe on IPC$. If that share is not a pipe share,
                // the call fails.
                m3.j_2 ipcShare = smbSession.a("IPC$");
                boolean isPipe = ipcShare instanceof m3.g_2;
                String pipeName = service.b;
                if (!isPipe) {
                    throw new x2.c_2(String.format("%s not a named pipe.", pipeName));
                }
                m3.g_2 pipeShare = (m3.g_2) ipcShare;
                // Errors are queued in arrival order, and every throw below takes the head of the
                // queue.
                LinkedList errors = new LinkedList<>();
                // attempt starts at -1 and the loop runs while attempt < 1, so the pipe is opened
                // at most twice.
                int attempt = -1;
                while (attempt < 1) {
                    c4.a_2 pipe;
                    try {
                        // b4.a_2 is not declared by the constructor below
                        if (false) {
                            throw (b4.a_2) null;
                        }
                        pipe = new c4.a_2(smbSession, pipeShare, pipeName);
                    } catch (b4.a_2 e) {
                        errors.offer(e);
                        // Only one status is retried, after a pause
                        if (e.b.ordinal() != 33) {
                            throw (b4.a_2) errors.poll();
                        }
                        try {
                            // An interrupt during the pause is raised as InterruptedIOException,
                            // with the original exception attached as suppressed.
                            Thread.sleep(3000L);
                            attempt++;
                            continue;
                        } catch (InterruptedException e1) {
                            InterruptedIOException interruptedIOException = new InterruptedIOException();
                            interruptedIOException.addSuppressed(e1);
                            throw interruptedIOException;
                        }
                    }
                    a4.b_2 transport = new a4.b_2(pipe);
                    r3.b_2 abstractSyntax = service.e;
                    r3.b_2 transferSyntax = service.f;
                    u3.a_2 bindRequest = new u3.a_2(abstractSyntax, transferSyntax);
                    ByteArrayOutputStream bindStream = new ByteArrayOutputStream();
                    b1.h_2 bindOutput = new b1.h_2(bindStream);
                    AtomicInteger callIds = transport.a;
                    // Every PDU on this transport takes the next call id from the shared counter,
                    // starting with the bind.
                    bindRequest.k = callIds.getAndIncrement();
                    r3.e_2 firstFragment = r3.e_2.FIRST_FRAGMENT;
                    r3.e_2 lastFragment = r3.e_2.LAST_FRAGMENT;
                    bindRequest.g = EnumSet.of(firstFragment, lastFragment);
                    bindRequest.p0(bindOutput);
                    byte[] bindBuffer = new byte[transport.b];
                    int bindLength = transport.a(bindStream.toByteArray(), bindBuffer);
                    ByteArrayInputStream bindInput = new ByteArrayInputStream(bindBuffer, 0, bindLength);
                    k0_2 bindPacket = new k0_2(bindInput);
                    u3.b_2 bindResponse = new u3.b_2();
                    bindResponse.q0(bindPacket);
                    // Any reply other than BIND_ACK aborts the listing.
                    if (!r3.d_2.BIND_ACK.equals(bindResponse.f)) {
                        throw new IOException(String.format("BIND %s (%s) failed.", abstractSyntax.b, abstractSyntax.e));
                    }
                    transport.b = bindResponse.l;
                    ArrayList shares = new ArrayList<>();
                    a6.b_2 resumeHandle = new a6.b_2();
                    requests: while (true) {
                        Long handle = resumeHandle.b;
                        short opNum = x3.a_2.NetrShareEnum.b;
                        v3.a_2[] expectedStatuses = {v3.a_2.ERROR_MORE_DATA, v3.a_2.ERROR_SUCCESS};
                        ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
                        b1.h_2 requestOutput = new b1.h_2(requestStream);
                        u3.c_2 request = new u3.c_2();
                        request.k = callIds.getAndIncrement();
                        request.g = EnumSet.of(firstFragment, lastFragment);
                        request.l = opNum;
                        // Request stub for NetrShareEnum
                        z5.b_2 stubBuffer = new z5.b_2();
                        u1.c_2 stubStream = new u1.c_2(stubBuffer);
                        DataOutput stub = new u1.e_2(stubStream);
                        stub.writeInt(0);
                        stub.writeInt(1);
                        stub.writeInt(1);
                        int referentId = 131072 + 4;
                        stub.writeInt(131072);
                        stub.writeInt(0);
                        stub.writeInt(0);
                        stub.writeInt((int) 1048576L);
                        // On the first request the resume handle is written as a null pointer (0).
                        // Later requests write a referent id followed by the handle, truncated to
                        // 32 bits.
                        int hasHandle;
                        if (handle == null) {
                            stub.writeInt(0);
                            hasHandle = 0;
                        } else {
                            stub.writeInt(referentId);
                            hasHandle = 1;
                        }
                        if (hasHandle != 0) {
                            stub.writeInt((int) handle.longValue());
                        }
                        request.m = stubBuffer.b();
                        request.p0(requestOutput);
                        byte[] requestBytes = requestStream.toByteArray();
                        byte[] responseBuffer = new byte[transport.b];
                        a6.a_2 responseLength = new a6.a_2();
                        responseLength.b = transport.a(requestBytes, responseBuffer);
                        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                        u3.e_2 response = new u3.e_2();
                        // Collect response fragments until the last one arrives
                        while (true) {
                            int length = responseLength.b;
                            ByteArrayInputStream fragmentInput = new ByteArrayInputStream(responseBuffer, 0, length);
                            response.q0(new k0_2(fragmentInput));
                            responseStream.write(response.l);
                            if (response.g.contains(lastFragment)) {
                                byte[] stubBytes = responseStream.toByteArray();
                                ByteArrayInputStream stubInput = new ByteArrayInputStream(stubBytes);
                                k0_2 stubPacket = new k0_2(stubInput);
                                r3.d_2 pduType = response.f;
                                r3.d_2 expectedType = r3.d_2.RESPONSE;
                                // FAULT and REJECT become r3.f carrying the status from the stub.
                                // Any other unexpected PDU type is an IOException.
                                if (pduType != expectedType) {
                                    if (pduType != r3.d_2.FAULT && pduType != r3.d_2.REJECT) {
                                        throw new IOException(String.format("Expected PDU %s but got: %s", expectedType, response.f));
                                    }
                                    int defaultStatus = r3.f.g;
                                    // Stays -1 when the stub is too short to hold a status.
                                    int faultStatus = -1;
                                    try {
                                        faultStatus = stubPacket.j();
                                    } catch (EOFException e2) {
                                    }
                                    throw new r3.f(faultStatus);
                                }
                                x3.b_2.a_2 shareResponse = new x3.b_2.a_2();
                                shareResponse.p0(stubPacket);
                                int returnValue = shareResponse.d;
                                // returnValue must equal ERROR_MORE_DATA or ERROR_SUCCESS.
                                // Anything else falls through to the throw below the loop.
                                for (int i = 0; i < 2; i++) {
                                    v3.a_2 status = expectedStatuses[i];
                                    if (status != null && status.b == returnValue) {
                                        y3.a_2 container = shareResponse.e;
                                        if (container != null) {
                                            y3.e_2 info = container.a;
                                            if (info != null) {
                                                y3.d_2[] entries = info.a;
                                                if (entries != null) {
                                                    int count = entries.length;
                                                    for (int j = 0; j < count; j++) {
                                                        y3.c_2 entry = (y3.c_2) entries[j];
                                                        w3.a_2 shareInfo;
                                                        if (entry == null) {
                                                            shareInfo = null;
                                                        } else {
                                                            z3.a_2 netName = entry.a;
                                                            String name = netName == null ? null : netName.a;
                                                            int type = entry.b;
                                                            z3.a_2 remark = entry.c;
                                                            String comment = remark == null ? null : remark.a;
                                                            shareInfo = new w3.a_2(name, type, comment);
                                                        }
                                                        shares.add(shareInfo);
                                                    }
                                                }
                                            }
                                        }
                                        v3.a_2 success = v3.a_2.ERROR_SUCCESS;
                                        // A return value of 0 ends the enumeration. Shares from
                                        // every round are accumulated in shares.
                                        if (shareResponse.d == 0) {
                                            // Keep only shares whose type is 0
                                            ArrayList diskShares = new ArrayList<>();
                                            for (Object o : shares) {
                                                // Only the low 16 bits of the type are compared, so
                                                // 0x80000000 still counts as type 0.
                                                if ((((w3.a_2) o).b & 0xffff) == 0) {
                                                    diskShares.add(o);
                                                }
                                            }
                                            ArrayList result = new ArrayList<>(k4.f.Z0(diskShares, 10));
                                            Iterator iterator = diskShares.iterator();
                                            while (iterator.hasNext()) {
                                                w3.b_2 diskShare = (w3.a_2) iterator.next();
                                                String netName = diskShare.a;
                                                u4.Intrinsics.d(netName, "it.netName");
                                                String sharePath = AppHelpers.joinPath("/", netName);
                                                String name = diskShare.a;
                                                u4.Intrinsics.d(name, "it.netName");
                                                // Mask 48 sets both bits, so modified becomes 0 and
                                                // version becomes "".
                                                result.add(new StorageEntry(sharePath, name, true, 0L, 0L, null, 48));
                                            }
                                            return result;
                                        }
                                        // More data needs a resume handle that is present and
                                        // differs from the last one. Otherwise the loop could
                                        // repeat the same request forever.
                                        Long nextHandle = shareResponse.f;
                                        if (nextHandle == null) {
                                            throw new x2.c_2("NetrShareEnum resume handle null.");
                                        }
                                        if (nextHandle.longValue() == Long.valueOf(resumeHandle.b).longValue()) {
                                            throw new x2.c_2("NetrShareEnum resume handle not updated.");
                                        }
                                        long previousHandle = resumeHandle.b;
                                        // The new handle is the returned value plus the previous
                                        // one. For example, previous 0 and returned 5 give 5.
                                        resumeHandle.b = nextHandle.longValue() + previousHandle;
                                        continue requests;
                                    }
                                }
                                throw new r3.f(returnValue, 0);
                            }
                            // The reply did not carry the last fragment, so the next one is read
                            // into responseBuffer and parsed.
                            byte[] fragment = transport.c.b();
                            System.arraycopy(fragment, 0, responseBuffer, 0, fragment.length);
                            responseLength.b = fragment.length;
                        }
                    }
                }
                // Reached only when both attempts failed with the retried status. The first queued
                // error is thrown.
                if (!errors.isEmpty()) {
                    throw (b4.a_2) errors.poll();
                }
                throw new e3.a_2("Unknown error when opening pipe: " + pipeShare.b_4.c());
            }
            j4.a_2<m3.e_2, String> resolved = resolveLocation(path);
            m3.e_2 tree = resolved.b;
            String smbPath = resolved.e;
            // The path is opened as a directory only, with list and read-attribute access.
            EnumSet accessMask = EnumSet.of(f2.a_2.FILE_LIST_DIRECTORY, f2.a_2.FILE_READ_ATTRIBUTES, f2.a_2.FILE_READ_EA);
            Set shareAccess = r_2.g;
            EnumSet createOptions = EnumSet.noneOf(m2.d_2.class);
            createOptions.add(m2.d_2.FILE_DIRECTORY_FILE);
            createOptions.remove(m2.d_2.FILE_NON_DIRECTORY_FILE);
            EnumSet attributes = EnumSet.noneOf(h2.a_2.class);
            attributes.add(h2.a_2.FILE_ATTRIBUTE_DIRECTORY);
            m3.a_2 directory = (m3.a_2) tree.i(smbPath, accessMask, attributes, shareAccess, createOptions);
            ArrayList entries;
            try {
                entries = new ArrayList<>();
                m3.a_2.a_3 iterator = directory.new a_3<>();
                while (iterator.hasNext()) {
                    entries.add((j2.h_2) iterator.next());
                }
            } finally {
                // The directory handle is closed even when iteration throws.
                directory.c();
            }
            ArrayList filter = new ArrayList<>();
            for (Object o : entries) {
                j2.h_2 entry = (j2.m_2) o;
                // "." and ".." are dropped from the result.
                if (!Extensions.collectionOf(new String[]{".", ".."}).contains(entry.a)) {
                    filter.add(o);
                }
            }
            ArrayList result = new ArrayList<>(k4.f.Z0(filter, 10));
            for (j2.m_2 entry : (ArrayList<j2.m_2>) filter) {
                String fileName = entry.a;
                u4.Intrinsics.d(fileName, "it.fileName");
                String entryPath = AppHelpers.joinPath(path, fileName);
                String name = entry.a;
                u4.Intrinsics.d(name, "it.fileName");
                // 0x10 is the directory attribute bit.
                boolean isDirectory = (entry.e & 0x10L) != 0L;
                long size = entry.d;
                long modified = entry.c.a();
                // Mask 32 clears version but keeps the modification time.
                result.add(new StorageEntry(entryPath, name, isDirectory, size, modified, null, 32));
            }
            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final InputStream openRead(long offset, String path) {
        u4.Intrinsics.e(path, "path");
        // offset must be non-negative.
        if (offset < 0L) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        j4.a_2<m3.e_2, String> resolved = resolveLocation(path);
        m3.e_2 tree = resolved.b;
        String smbPath = resolved.e;
        Set access = Extensions.singletonSet(f2.a_2.GENERIC_READ);
        EnumSet attributes = EnumSet.noneOf(h2.a_2.class);
        // While this handle is open, other opens may only read.
        Set shareAccess = Extensions.singletonSet(r_2.FILE_SHARE_READ);
        // Opening as a non-directory file makes a directory path fail at open.
        m2.d_2 nonDirectory = m2.d_2.FILE_NON_DIRECTORY_FILE;
        Set options = Extensions.singletonSet(nonDirectory);
        EnumSet createOptions = EnumSet.copyOf(options);
        createOptions.add(nonDirectory);
        createOptions.remove(m2.d_2.FILE_DIRECTORY_FILE);
        EnumSet fileAttributes = attributes != null ? EnumSet.copyOf((Collection) attributes) : EnumSet.noneOf(h2.a_2.class);
        fileAttributes.remove(h2.a_2.FILE_ATTRIBUTE_DIRECTORY);
        m3.f file = (m3.f) tree.i(smbPath, access, fileAttributes, shareAccess, createOptions);
        return new SmbFileInputStream(offset, file);
    }

    @Override
    public final StorageEntry stat(String path) {
        u4.Intrinsics.e(path, "path");
        StorageConfig config = this.config;
        // Without a share, the root is a synthetic directory named after the host.
        if (config.share.length() == 0 && u4.Intrinsics.a(AppHelpers.normalizePath(path), "/")) {
            return new StorageEntry("/", config.host, true, 0L, 0L, null, 48);
        }
        j4.a_2<m3.e_2, String> resolved = resolveLocation(path);
        m3.e_2 tree = resolved.b;
        String smbPath = resolved.e;
        m3.b_2 directory = tree.i(smbPath, EnumSet.of(f2.a_2.FILE_READ_ATTRIBUTES, f2.a_2.FILE_READ_EA), null, r_2.g, null);
        v_2 information;
        try {
            information = directory.d();
        } catch (Throwable th) {
            // The handle is closed on both paths. A close failure during an error is attached as
            // suppressed, so the original error is the one thrown.
            try {
                directory.b();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        directory.b();
        j2.c_2 info = (j2.c_2) information;
        String name = b5.m_2.E1(path, '/', path);
        long size = info.b.a;
        return new StorageEntry(AppHelpers.normalizePath(path), name, info.b.b, size, info.a.a.a(), null, 32);
    }

    @Override
    public final void close() {
        // Each release swallows its own failure so the later ones still run. Only the client close
        // can throw.
        try {
            m3.j_2 tree = this.tree;
            if (tree != null) {
                tree.close();
            }
        } catch (Throwable th) {
        }
        l3.c_2 session = this.session;
        if (session != null) {
            try {
                session.f();
            } catch (Throwable th2) {
            }
        }
        this.client.close();
    }

    public final m3.e_2 ensureTree(String share) {
        // A new tree is connected only when the share differs from the current one, or no tree
        // exists yet.
        if (this.tree == null || !u4.Intrinsics.a(this.treePath, share)) {
            m3.j_2 tree = this.tree;
            if (tree != null) {
                tree.close();
            }
            // Cleared before connecting, so a failed connect leaves no closed tree behind.
            this.tree = null;
            l3.c_2 session = this.session;
            this.tree = (m3.e_2) session.a(share);
            this.treePath = share;
        }
        m3.e_2 tree2 = this.tree;
        u4.Intrinsics.b(tree2);
        return tree2;
    }

    public final j4.a_2<m3.e_2, String> resolveLocation(String path) {
        // Returns the tree for the location's share, paired with root and path joined into a path
        // inside that tree.
        StorageLocation location = Extensions.locationOf(this.config, path);
        StorageConfig locationConfig = location.config;
        m3.e_2 tree = ensureTree(locationConfig.share);
        String joinPath = AppHelpers.joinPath(locationConfig.root, location.path);
        String smbPath = b5.i_2.f1(b5.m_2.K1(joinPath, '/'), '/', '\\');
        return new j4.a_2<>(tree, smbPath);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
