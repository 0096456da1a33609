/*
 * Gives RemoteAccess its WebDAV side over OkHttp, mapping storage paths to URLs under the
 * configured host, port and root. Each request starts in newRequestBuilder, which builds the URL
 * with buildUrl and adds Basic credentials. openRead sends a ranged GET and hands the live
 * response to the caller inside a ResponseStream. stat and listFiles both run propfind, which
 * parses the multistatus XML into StorageEntry objects whose paths are relative to the root.
 */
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

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import selvivia.common.AppHelpers;

public final class WebDavClient implements RemoteAccess {
    /**
     * Shared by all requests; with redirects off, a 3xx reaches openRead and propfind as its
     * status code and fails their checks.
     */
    public final OkHttpClient client;
    public final StorageConfig config;

    public WebDavClient(StorageConfig storageConfig) {
        this.config = storageConfig;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Ten seconds to connect, fifteen between reads, sixty for a whole call unless a call
        // clears it, as openRead does.
        builder.connectTimeout(10L, timeUnit);
        builder.readTimeout(15L, timeUnit);
        builder.callTimeout(60L, timeUnit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        this.client = builder.build();
    }

    @Override
    public final void close() {
        // Cancels queued, running and synchronous calls alike
        this.client.dispatcher().cancelAll();
        // Evicts idle pooled connections, then stops the dispatcher's executor, so asynchronous
        // calls can no longer run on this client.
        this.client.connectionPool().evictAll();
        this.client.dispatcher().executorService().shutdown();
    }

    @Override
    public final InputStream openRead(long offset, String path) throws IOException {
        // A negative offset is refused with IllegalArgumentException before any request is made.
        if (!(offset >= 0)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        Request.Builder request = newRequestBuilder(path);
        // Offset 100 sends Range: bytes=100-, asking for everything from byte 100 on.
        request.header("Range", "bytes=" + offset + "-");
        request.method("GET", null);
        Call call = this.client.newCall(request.build());
        // The caller reads the body after this returns: the call timeout would cut a long download short
        call.timeout().clearTimeout();
        Response response = call.execute();
        try {
            int code = response.code();
            // A 200 carries the whole file, which fits only offset 0; for offset 100 a 200 means
            // the range was ignored, so it is refused, as is any status other than 200 or 206.
            if (!SetsKt.setOf(new Integer[]{200, 206}).contains(Integer.valueOf(code)) || (offset > 0 && code != 206)) {
                throw new IOException("WebDAV range HTTP " + code);
            }
            if (code == 206) {
                String contentRange = response.header("Content-Range");
                // The 206 must start where asked: for offset 100, Content-Range has to begin with
                // bytes 100-.
                if (contentRange == null || !StringsKt.startsWith(contentRange, "bytes " + offset + "-", false)) {
                    throw new IOException("Invalid WebDAV range");
                }
            }
            ResponseBody body = response.body();
            InputStream stream = body != null ? body.byteStream() : null;
            if (stream != null) {
                // From here the ResponseStream owns the response, and the caller must close it.
                return new ResponseStream(stream, response);
            }
            throw new IOException("Empty WebDAV response");
        } catch (Exception e) {
            // Any failure before the handover closes the response so its connection is released,
            // then rethrows.
            response.close();
            throw e;
        }
    }

    @Override
    public final StorageEntry stat(String path) throws IOException {
        Object found;
        // Depth 0 asks only for the resource itself; the result is the entry whose path equals the
        // normalized request path, and no match raises IOException.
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
        // Depth 1 returns the directory and its children; the entry matching the normalized
        // directory path is the directory itself and is left out. IOExceptions from propfind pass
        // through unchecked, since this method declares none.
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

    /**
     * Builds the absolute URL for a storage path: https when requireEncryption is set and http
     * otherwise, the configured host and port, then root and path joined by AppHelpers.joinPath.
     */
    public final HttpUrl buildUrl(String path) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(this.config.requireEncryption ? "https" : "http");
        builder.host(this.config.host);
        builder.port(this.config.port);
        StorageConfig storageConfig = this.config;
        String joinPath = AppHelpers.joinPath(storageConfig.root, path);
        // Leading slashes and empty parts are dropped, so doubled slashes add no empty segments;
        // addPathSegment percent-encodes each part, so a '?' or '#' in a name stays inside the
        // path.
        Iterable<String> parts = StringsKt.split(StringsKt.trimStart(joinPath, '/'), new char[]{'/'}, false, 0);
        ArrayList arrayList = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                arrayList.add(part);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            builder.addPathSegment((String) it.next());
        }
        // Keep a trailing slash of the requested path
        if (path.length() > 0 && CharsKt.equals(path.charAt(StringsKt.getLastIndex(path)), '/', false)) {
            if (!Objects.equals(builder.build().encodedPath(), "/")) {
                builder.addPathSegment("");
            }
        }
        return builder.build();
    }

    public final Request.Builder newRequestBuilder(String path) {
        Request.Builder builder = new Request.Builder();
        builder.url(buildUrl(path));
        StorageConfig storageConfig = this.config;
        String username = storageConfig.username;
        Charset charset = Charsets.UTF_8;
        String password = storageConfig.password;
        // Basic auth: username, a colon and password, encoded as UTF-8 and then Base64, sent on
        // every request.
        String concat = username.concat(":").concat(password);
        byte[] bytes = concat.getBytes(charset);
        builder.header("Authorization", "Basic " + ByteString.of(bytes).base64());
        // Setting this header keeps OkHttp from asking for gzip and decompressing on its own, so
        // Range offsets and getcontentlength sizes refer to the bytes the caller reads.
        builder.header("Accept-Encoding", "identity");
        return builder;
    }

    /**
     * Runs one PROPFIND at the given Depth and returns the listed entries, throwing IOException or
     * parser exceptions without declaring them.
     */
    public final ArrayList propfind(String path, String depth) {
        try {
            Request.Builder newRequestBuilder = newRequestBuilder(path);
            newRequestBuilder.header("Depth", depth);
            MediaType mediaType = MediaType.get("application/xml; charset=utf-8");
            // The charset parameter of the media type, or null when it names none or an unknown one
            Charset charset = mediaType.charset(null);
            if (charset == null) {
                charset = Charsets.UTF_8;
                String withCharset = mediaType + "; charset=utf-8";
                mediaType = null;
                try {
                    mediaType = MediaType.get(withCharset);
                } catch (IllegalArgumentException unused2) {
                }
            }
            // Asks only for resource type, content length and ETag, the three properties the
            // parser reads.
            byte[] bytes = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/><d:getetag/></d:prop></d:propfind>"
                    .getBytes(charset);
            int length = bytes.length;
            newRequestBuilder.method("PROPFIND", RequestBody.create(bytes, mediaType, 0, length));
            Request request = newRequestBuilder.build();
            Response response = this.client.newCall(request).execute();
            ArrayList entries;
            try {
                int code = response.code();
                // Only 207 Multi-Status is a listing; any other code, a redirect included, raises
                // IOException.
                if (code != 207) {
                    throw new IOException("WebDAV listing HTTP " + code);
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("Empty WebDAV response");
                }
                InputStream input = body.byteStream();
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
                        // The size is checked before each write, so the buffer never passes the
                        // limit; a listing of exactly 2 MiB still passes.
                        if (((long) byteArrayOutputStream.size()) + ((long) read) > 2097152) {
                            throw new IOException("WebDAV listing too large");
                        }
                        byteArrayOutputStream.write(chunk, 0, read);
                    }
                    xmlBytes = byteArrayOutputStream.toByteArray();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(input, th);
                    throw th;
                }
                // The body stream is closed on both paths, and parsing then runs on the buffered
                // copy.
                CloseableKt.closeFinally(input, null);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // Namespace awareness lets elements match by the DAV: namespace URI, whatever
                // prefix the server uses.
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new ByteArrayInputStream(xmlBytes), null);
                entries = new ArrayList();
                // element names the DAV: element whose text is being read; the propstat variables
                // collect one propstat, and href, responseStatus, etag, size and isDirectory
                // collect one response.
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
                // Event type 1 is END_DOCUMENT; nextToken reports text, CDATA and entity
                // references as separate tokens.
                for (; eventType != 1; eventType = parser.nextToken()) {
                    // Doctype declarations and deep nesting are refused
                    if (eventType == 10 || parser.getDepth() > 32) {
                        throw new IOException("Invalid WebDAV XML");
                    }
                    // Type 2 is a start tag; a tag outside DAV: clears element so that its text is
                    // ignored.
                    if (eventType == 2) {
                        if (Objects.equals(parser.getNamespace(), "DAV:")) {
                            element = parser.getName();
                        } else {
                            element = "";
                        }
                        // A new response drops everything gathered for the previous one.
                        if (Objects.equals(element, "response")) {
                            href = "";
                            responseStatus = "";
                            etag = "";
                            size = 0L;
                            hasOkPropstat = false;
                            isDirectory = false;
                        }
                        // Each propstat starts with no status, ETag, length or collection flag of
                        // its own.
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
                        // At a DAV: propstat end tag (type 3), its values count only if its status
                        // code is 200, so a 404 propstat for missing properties adds nothing.
                        if (Objects.equals(parser.getName(), "propstat") && Objects.equals(parser.getNamespace(), "DAV:")) {
                            String status = StringsKt.trim(propstatStatus).toString();
                            // Status line "HTTP/1.1 200 OK": the code is the second space-separated token
                            if (Objects.equals(CollectionsKt.getOrNull(new Regex(" ").split(status, 0), 1), "200")) {
                                if (contentLength != null) {
                                    size = contentLength.longValue();
                                }
                                // With several OK propstats, a collection flag in any marks a
                                // directory, and a later length or non-empty ETag replaces an
                                // earlier one.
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
                            // At a DAV: response end tag an entry is built only if there was an
                            // href and at least one 200 propstat; otherwise the response is
                            // dropped without error.
                            if (Objects.equals(parser.getName(), "response") && Objects.equals(parser.getNamespace(), "DAV:")
                                    && href.length() > 0 && hasOkPropstat) {
                                // A response-level status is optional; when present it must also
                                // be 200, or the response is skipped.
                                if (responseStatus.length() != 0) {
                                    String status = StringsKt.trim(responseStatus).toString();
                                    if (!Objects.equals(CollectionsKt.getOrNull(new Regex(" ").split(status, 0), 1), "200")) {
                                        break responseEnd;
                                    }
                                }
                                // The href is resolved against the queried URL: a relative href is
                                // taken relative to its path, and an absolute one such as
                                // /dav/docs/a.txt replaces it.
                                HttpUrl base = buildUrl(path);
                                String link = StringsKt.trim(href).toString();
                                // null when the link is not a well-formed URL relative to base
                                HttpUrl resolved = base.resolve(link);
                                if (resolved == null) {
                                    throw new IOException("Invalid WebDAV path");
                                }
                                // Entries must stay on the configured origin and below its root
                                HttpUrl root = buildUrl("/");
                                if (!Objects.equals(resolved.scheme(), root.scheme()) || !Objects.equals(resolved.host(), root.host())
                                        || resolved.port() != root.port()) {
                                    throw new IOException("WebDAV origin changed");
                                }
                                ArrayList rootSegments = new ArrayList();
                                // pathSegments are decoded; empty ones from leading or trailing
                                // slashes are dropped on both sides before comparing.
                                for (Object segment : root.pathSegments()) {
                                    if (((String) segment).length() > 0) {
                                        rootSegments.add(segment);
                                    }
                                }
                                ArrayList segments = new ArrayList();
                                for (Object segment : resolved.pathSegments()) {
                                    if (((String) segment).length() > 0) {
                                        segments.add(segment);
                                    }
                                }
                                // The href must begin with every root segment: for root /dav and
                                // href /dav/docs/a.txt, the segments dav, docs, a.txt start with
                                // dav, and docs/a.txt goes to normalizePath with name a.txt.
                                if (Objects.equals(CollectionsKt.take(segments, rootSegments.size()), rootSegments)) {
                                    boolean hasSeparator = false;
                                    for (Object segment : segments) {
                                        String segmentText = (String) segment;
                                        // A decoded segment holding '/' or '\' came from %2F or
                                        // %5C in the href and is refused, not read as extra
                                        // levels.
                                        if (StringsKt.contains(segmentText, '/', false) || StringsKt.contains(segmentText, '\\', false)) {
                                            hasSeparator = true;
                                            break;
                                        }
                                    }
                                    if (!hasSeparator) {
                                        String entryPath = AppHelpers.normalizePath(CollectionsKt.joinToString(
                                                CollectionsKt.drop(segments, rootSegments.size()), "/", "", "", -1, "...", null));
                                        String name = StringsKt.substringAfterLast(entryPath, '/', entryPath);
                                        entries.add(new StorageEntry(entryPath, name, isDirectory, size, 0L, etag, 16));
                                        break responseEnd;
                                    }
                                }
                                // Reached when the href lies outside the root or has such a
                                // segment; one bad entry fails the whole listing.
                                throw new IOException("Invalid WebDAV root");
                            }
                        }
                        // Clearing element at every end tag keeps whitespace between elements out
                        // of the last field.
                        element = "";
                    } else if (eventType == 4 || eventType == 5 || eventType == 6) {
                        switch (element) {
                            case "getcontentlength": {
                                String text = parser.getText();
                                // Only the last piece counts for the length; a negative number
                                // becomes 0 and non-numeric text becomes null, which leaves size
                                // unchanged.
                                Long parsed = StringsKt.toLongOrNull(StringsKt.trim(text).toString());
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
                                // A status inside propstat belongs to that propstat; one directly
                                // under response is the response-level status checked at its end.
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
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            return entries;
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged, so IOException and parser errors reach
            // callers that do not declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs and the original
        // throwable is thrown.
        throw (T) thrown;
    }
}
