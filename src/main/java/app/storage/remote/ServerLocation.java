/*
 * Turns a typed server address into host, port and path, and accepts only a plain https URL with
 * no credentials, query or fragment. Parser.parse checks the raw string first, then decodes and
 * checks each path segment, and only then lets OkHttp's HttpUrl parse the whole URL for host and
 * scheme. The port comes from HttpUrl only when the address spells one out.
 */
package app.storage.remote;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.HttpUrl;
import selvivia.common.AppHelpers;

public final class ServerLocation {
    public final String host;
    public final String path;
    public final int port;

    public static final class Parser {
        // Parses a server address; the scheme defaults to https and the port to defaultPort.
        public static ServerLocation parse(int defaultPort, String input) throws UnsupportedEncodingException {
            // The default port must be 1 to 65535; like every refused input here, a bad one raises
            // IllegalArgumentException.
            if (!(defaultPort >= 1 && defaultPort < 65536)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            String url = StringsKt.trim(input).toString();
            boolean valid = false;
            if (url.length() > 0) {
                valid = true;
                int index = 0;
                while (index < url.length()) {
                    char charAt = url.charAt(index);
                    // Characters below space are control characters, and '?' or '#' would start a
                    // query or fragment.
                    if (charAt < ' ' || charAt == '\\' || charAt == '?' || charAt == '#') {
                        valid = false;
                        break;
                    }
                    index++;
                }
            }
            if (!valid) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            if (!StringsKt.contains(url, "://", false)) {
                url = "https://".concat(url);
            }
            String afterScheme = StringsKt.substringAfter(url, "://", url);
            // The authority runs up to the first '/'; an '@' there would carry user info.
            String authority = StringsKt.substringBefore(afterScheme, '/', afterScheme);
            if (!(authority.length() > 0 && !StringsKt.contains(authority, '@', false))) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // For host:8443/files/a the segments are files and a; a bare host has no '/' and gives
            // one empty segment.
            Iterable<String> segments = StringsKt.split(StringsKt.substringAfter(afterScheme, '/', ""), new char[]{'/'}, false, 0);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(segments, 10));
            for (String segment : segments) {
                // Refuses percent-encoded '/', '\\' and control characters (%00-%1F): the checks below
                // refuse the same characters once the segment is decoded.
                Pattern compile = Pattern.compile("%(2[Ff]|5[Cc]|[01][0-9A-Fa-f])");
                if (!(!compile.matcher(segment).find())) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                // A literal '+' in a path is a plus sign, not a space, so it is kept as its escape
                String decode = URLDecoder.decode(StringsKt.replace(segment, "+", "%2B", false), "UTF-8");
                boolean clean = true;
                int index = 0;
                while (index < decode.length()) {
                    char charAt2 = decode.charAt(index);
                    if (charAt2 == '/' || charAt2 == '\\') {
                        clean = false;
                        break;
                    }
                    index++;
                }
                if (!clean) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                AppHelpers.normalizePath(decode);
                arrayList.add(decode);
            }
            // HttpUrl.get throws IllegalArgumentException for a URL that is not well-formed http
            // or https.
            HttpUrl parsed = HttpUrl.get(url);
            if (!(Objects.equals(parsed.scheme(), "https") && parsed.username().length() == 0 && parsed.password().length() == 0)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            Pattern compile2 = Pattern.compile(":[0-9]+$");
            // HttpUrl reports 443 for https when no port is written, so the regex decides:
            // host:8443 gives 8443, host alone gives defaultPort.
            int port = compile2.matcher(authority).find() ? parsed.port() : defaultPort;
            // The path is rebuilt from the decoded segments joined by '/', not taken from HttpUrl.
            return new ServerLocation(parsed.host(), port, AppHelpers.normalizePath(CollectionsKt.joinToString(arrayList, "/", "", "", -1, "...", null)));
        }
    }

    public ServerLocation(String host, int port, String root) {
        this.host = host;
        this.port = port;
        this.path = root;
    }
}
