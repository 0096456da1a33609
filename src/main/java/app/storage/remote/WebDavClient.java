package app.storage.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import l5.q_2;
import l5.r_2;
import l5.t_2;
import l5.u_2;
import l5.v_2;
import l5.x_2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import selvivia.common.AppHelpers;

public final class WebDavClient implements RemoteAccess {
    public final r_2 client;
    public final StorageConfig config;

    public WebDavClient(StorageConfig storageConfig) {
        this.config = storageConfig;
        r_2.a_2 builder = new r_2.a_2();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.s = m5.b_2.b(10L, timeUnit);
        builder.t = m5.b_2.b(15L, timeUnit);
        builder.r = m5.b_2.b(60L, timeUnit);
        builder.h = false;
        builder.i = false;
        this.client = new r_2(builder);
    }

    @Override
    public final void close() {
        l5.j_2 connectionPool = this.client.b;
        synchronized (connectionPool) {
            Iterator<p5.e_2.a_2> readyCalls = connectionPool.b.iterator();
            if (readyCalls.hasNext()) {
                readyCalls.next().getClass();
                throw null;
            }
            Iterator<p5.e_2.a_2> runningCalls = connectionPool.c.iterator();
            if (runningCalls.hasNext()) {
                runningCalls.next().getClass();
                throw null;
            }
            for (p5.e_2 call : connectionPool.d) {
                call.c();
            }
        }
        this.client.e.P();
        this.client.b.a().shutdown();
    }

    @Override
    public final InputStream openRead(long offset, String path) throws IOException {
        if (!(offset >= 0)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        t_2.a_2 newRequestBuilder = newRequestBuilder(path);
        newRequestBuilder.b("Range", "bytes=" + offset + "-");
        newRequestBuilder.c("GET", null);
        v_2 response = new p5.e_2(this.client, newRequestBuilder.a(), false).d();
        try {
            int code = response.g;
            if (!b.a_2.o0(new Integer[]{200, 206}).contains(Integer.valueOf(code)) || (offset > 0 && code != 206)) {
                throw new IOException("WebDAV range HTTP " + code);
            }
            if (code == 206) {
                String contentRange = v_2.a(response, "Content-Range");
                if (contentRange == null || !b5.i_2.i1(contentRange, "bytes " + offset + "-", false)) {
                    throw new IOException("Invalid WebDAV range");
                }
            }
            x_2 body = response.j;
            InputStream stream = body != null ? body.b().N() : null;
            if (stream != null) {
                return new ResponseStream(stream, response);
            }
            throw new IOException("Empty WebDAV response");
        } catch (Exception e) {
            response.close();
            throw e;
        }
    }

    @Override
    public final StorageEntry stat(String path) throws IOException {
        Object found;
        ArrayList entries = propfind(path, "0");
        Iterator it = entries.iterator();
        while (true) {
            if (it.hasNext()) {
                found = it.next();
                if (Objects.equals(((StorageEntry) found).path, AppHelpers.normalizePath(path))) {
                    break;
                }
            } else {
                found = null;
                break;
            }
        }
        StorageEntry storageEntry = (StorageEntry) found;
        if (storageEntry != null) {
            return storageEntry;
        }
        throw new IOException("Remote file not found");
    }

    @Override
    public final ArrayList listFiles(String path) {
        ArrayList entries = propfind(path, "1");
        ArrayList arrayList = new ArrayList();
        Iterator it = entries.iterator();
        while (true) {
            if (!it.hasNext()) {
                return arrayList;
            }
            Object next = it.next();
            if (!Objects.equals(((StorageEntry) next).path, AppHelpers.normalizePath(path))) {
                arrayList.add(next);
            }
        }
    }

    public final l5.o_2 buildUrl(String path) {
        l5.o_2.a_2 builder = new l5.o_2.a_2();
        builder.i(this.config.requireEncryption ? "https" : "http");
        builder.e(this.config.host);
        builder.g(this.config.port);
        StorageConfig storageConfig = this.config;
        String joinPath = AppHelpers.joinPath(storageConfig.root, path);
        Iterable<String> parts = b5.m_2.z1(b5.m_2.K1(joinPath, '/'), new char[0], 0, 6);
        ArrayList arrayList = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                arrayList.add(part);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            builder.a((String) it.next());
        }
        // Keep a trailing slash of the requested path
        if (path.length() > 0 && b.a_2.R(path.charAt(b5.m_2.m1(path)), '/', false)) {
            if (!Objects.equals(builder.b().b(), "/")) {
                builder.a("");
            }
        }
        return builder.b();
    }

    public final t_2.a_2 newRequestBuilder(String path) {
        t_2.a_2 builder = new t_2.a_2();
        builder.a = buildUrl(path);
        StorageConfig storageConfig = this.config;
        String username = storageConfig.username;
        Charset charset = b5.a_2.a;
        String password = storageConfig.password;
        String concat = username.concat(":").concat(password);
        byte[] bytes = concat.getBytes(charset);
        builder.b("Authorization", "Basic " + new x5.g_2(bytes).a());
        builder.b("Accept-Encoding", "identity");
        return builder;
    }

    public final ArrayList propfind(String path, String depth) {
        try {
            t_2.a_2 newRequestBuilder = newRequestBuilder(path);
            newRequestBuilder.b("Depth", depth);
            q_2 mediaType = q_2.a_2.a("application/xml; charset=utf-8");
            // Media type parameters are stored as name/value pairs
            String[] parameters = mediaType.b;
            int lastIndex = b.a_2.c0(0, parameters.length - 1, 2);
            String charsetName = null;
            if (lastIndex >= 0) {
                int index = 0;
                while (true) {
                    if (b5.i_2.S(parameters[index], "charset")) {
                        charsetName = parameters[index + 1];
                        break;
                    }
                    if (index == lastIndex) {
                        break;
                    }
                    index += 2;
                }
            }
            Charset charset;
            if (charsetName != null) {
                try {
                    charset = Charset.forName(charsetName);
                } catch (IllegalArgumentException unused) {
                    charset = null;
                }
            } else {
                charset = null;
            }
            if (charset == null) {
                charset = b5.a_2.a;
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = q_2.a_2.a(withCharset);
                } catch (IllegalArgumentException unused2) {
                }
            }
            byte[] bytes = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/><d:getetag/></d:prop></d:propfind>"
                    .getBytes(charset);
            int length = bytes.length;
            m5.b_2.c(bytes.length, 0, length);
            newRequestBuilder.c("PROPFIND", new u_2(length, 0, mediaType, bytes));
            t_2 request = newRequestBuilder.a();
            v_2 response = new p5.e_2(this.client, request, false).d();
            ArrayList entries;
            try {
                int code = response.g;
                if (code != 207) {
                    throw new IOException("WebDAV listing HTTP " + code);
                }
                x_2 body = response.j;
                if (body == null) {
                    throw new IOException("Empty WebDAV response");
                }
                InputStream input = body.b().N();
                byte[] xmlBytes;
                try {
                    // Read the whole listing, at most 2 MiB
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    while (true) {
                        int read = input.read(chunk);
                        if (read < 0) {
                            break;
                        }
                        if (((long) byteArrayOutputStream.size()) + ((long) read) > 2097152) {
                            throw new IOException("WebDAV listing too large");
                        }
                        byteArrayOutputStream.write(chunk, 0, read);
                    }
                    xmlBytes = byteArrayOutputStream.toByteArray();
                } catch (Throwable th) {
                    b.a_2.B(input, th);
                    throw th;
                }
                b.a_2.B(input, null);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new ByteArrayInputStream(xmlBytes), null);
                entries = new ArrayList();
                int eventType = parser.getEventType();
                Long contentLength = null;
                String href = "";
                String responseStatus = "";
                String element = "";
                String propstatStatus = "";
                String propstatEtag = "";
                String etag = "";
                boolean inPropstat = false;
                boolean hasOkPropstat = false;
                boolean propstatCollection = false;
                boolean isDirectory = false;
                long size = 0L;
                for (; eventType != 1; eventType = parser.nextToken()) {
                    // Doctype declarations and deep nesting are refused
                    if (eventType == 10 || parser.getDepth() > 32) {
                        throw new IOException("Invalid WebDAV XML");
                    }
                    if (eventType == 2) {
                        if (Objects.equals(parser.getNamespace(), "")) {
                            element = parser.getName();
                        } else {
                            element = "";
                        }
                        if (Objects.equals(element, "response")) {
                            href = "";
                            responseStatus = "";
                            etag = "";
                            size = 0L;
                            hasOkPropstat = false;
                            isDirectory = false;
                        }
                        if (Objects.equals(element, "propstat")) {
                            propstatStatus = "";
                            propstatEtag = "";
                            inPropstat = true;
                            contentLength = null;
                            propstatCollection = false;
                        }
                        if (Objects.equals(element, "collection")) {
                            propstatCollection = true;
                        }
                    } else if (eventType == 3) {
                        if (Objects.equals(parser.getName(), "propstat") && Objects.equals(parser.getNamespace(), "")) {
                            String status = b5.m_2.H1(propstatStatus).toString();
                            if (Objects.equals(k4.k_2.e1(1, new b5.d_2("").b(status)), "200")) {
                                if (contentLength != null) {
                                    size = contentLength.longValue();
                                }
                                isDirectory = isDirectory || propstatCollection;
                                if (propstatEtag.length() > 0) {
                                    etag = propstatEtag;
                                }
                                hasOkPropstat = true;
                            }
                            inPropstat = false;
                        }
                        responseEnd:
                        {
                            if (Objects.equals(parser.getName(), "response") && Objects.equals(parser.getNamespace(), "")
                                    && href.length() > 0 && hasOkPropstat) {
                                if (responseStatus.length() != 0) {
                                    String status = b5.m_2.H1(responseStatus).toString();
                                    if (!Objects.equals(k4.k_2.e1(1, new b5.d_2("").b(status)), "200")) {
                                        break responseEnd;
                                    }
                                }
                                l5.o_2 base = buildUrl(path);
                                String link = b5.m_2.H1(href).toString();
                                l5.o_2.a_2 resolver;
                                try {
                                    resolver = new l5.o_2.a_2();
                                    resolver.f(base, link);
                                } catch (IllegalArgumentException unused3) {
                                    resolver = null;
                                }
                                l5.o_2 resolved = resolver == null ? null : resolver.b();
                                if (resolved == null) {
                                    throw new IOException("Invalid WebDAV path");
                                }
                                // Entries must stay on the configured origin and below its root
                                l5.o_2 root = buildUrl("/");
                                if (!Objects.equals(resolved.a, root.a) || !Objects.equals(resolved.d, root.d)
                                        || resolved.e != root.e) {
                                    throw new IOException("WebDAV origin changed");
                                }
                                ArrayList rootSegments = new ArrayList();
                                for (Object segment : root.f_2) {
                                    if (((String) segment).length() > 0) {
                                        rootSegments.add(segment);
                                    }
                                }
                                ArrayList segments = new ArrayList();
                                for (Object segment : resolved.f_2) {
                                    if (((String) segment).length() > 0) {
                                        segments.add(segment);
                                    }
                                }
                                if (Objects.equals(k4.k_2.m1(segments, rootSegments.size()), rootSegments)) {
                                    boolean hasSeparator = false;
                                    for (Object segment : segments) {
                                        String segmentText = (String) segment;
                                        if (b5.m_2.k1(segmentText, '/') || b5.m_2.k1(segmentText, '\\')) {
                                            hasSeparator = true;
                                            break;
                                        }
                                    }
                                    if (!hasSeparator) {
                                        String entryPath = AppHelpers.normalizePath(k4.k_2.h1(
                                                k4.k_2.c1(segments, rootSegments.size()), "/", null, null, null, 62));
                                        String name = b5.m_2.E1(entryPath, '/', entryPath);
                                        entries.add(new StorageEntry(entryPath, name, isDirectory, size, 0L, etag, 16));
                                        break responseEnd;
                                    }
                                }
                                throw new IOException("Invalid WebDAV root");
                            }
                        }
                        element = "";
                    } else if (eventType == 4 || eventType == 5) {
                        switch (element) {
                            case "getcontentlength": {
                                String text = parser.getText();
                                Long parsed = b5.h_2.b1(b5.m_2.H1(text).toString());
                                if (parsed != null) {
                                    long value = parsed;
                                    if (value < 0L) {
                                        value = 0L;
                                    }
                                    contentLength = value;
                                } else {
                                    contentLength = null;
                                }
                                break;
                            }
                            case "status":
                                if (inPropstat) {
                                    propstatStatus = propstatStatus + parser.getText();
                                } else {
                                    responseStatus = responseStatus + parser.getText();
                                }
                                break;
                            case "getetag":
                                propstatEtag = propstatEtag + parser.getText();
                                break;
                            case "href":
                                href = href + parser.getText();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Throwable th) {
                b.a_2.B(response, th);
                throw th;
            }
            b.a_2.B(response, null);
            return entries;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
