package app.storage.remote;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import selvivia.common.AppHelpers;

public final class ServerLocation {
    public final String host;
    public final String path;
    public final int port;

    public static final class Parser {
        // Parses a server address; the scheme defaults to https and the port to defaultPort.
        public static ServerLocation parse(int defaultPort, String input) throws UnsupportedEncodingException {
            if (!(defaultPort >= 1 && defaultPort < 65536)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            String url = b5.m_2.H1(input).toString();
            boolean valid = false;
            if (url.length() > 0) {
                valid = true;
                int index = 0;
                while (index < url.length()) {
                    char charAt = url.charAt(index);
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
            if (!b5.m_2.l1(url, "://")) {
                url = "https://".concat(url);
            }
            String authority = b5.m_2.F1(b5.m_2.D1(url, "://", url), '/');
            if (!(authority.length() > 0 && !b5.m_2.k1(authority, '@'))) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            Iterable<String> segments = b5.m_2.z1(b5.m_2.C1(b5.m_2.D1(url, "://", url), '/', ""), new char[0], 0, 6);
            ArrayList arrayList = new ArrayList(k4.f.Z0(segments, 10));
            for (String segment : segments) {
                Pattern compile = Pattern.compile("");
                if (!(!compile.matcher(segment).find())) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                String decode = URLDecoder.decode(b5.i_2.g1(segment, "+", ""), "UTF-8");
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
            l5.o_2.a_2 builder = new l5.o_2.a_2();
            builder.f(null, url);
            l5.o_2 parsed = builder.b();
            if (!(Objects.equals(parsed.a, "https") && parsed.b_4.length() == 0 && parsed.c.length() == 0)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            Pattern compile2 = Pattern.compile(":[0-9]+$");
            int port = compile2.matcher(authority).find() ? parsed.e : defaultPort;
            return new ServerLocation(parsed.d, port, AppHelpers.normalizePath(k4.k_2.h1(arrayList, "/", null, null, null, 62)));
        }
    }

    public ServerLocation(String host, int port, String root) {
        this.host = host;
        this.port = port;
        this.path = root;
    }
}
