/*
 * Holds the settings for one remote storage connection and checks them all in the constructor. The
 * first broken rule throws IllegalArgumentException, with the same message for every rule, so a
 * built instance meets every rule. The checks run in order: protocol name, then host, then port
 * and credential lengths, then control characters in credentials, then share and domain, and last
 * the SFTP host key format.
 */
package app.storage.remote;

import kotlin.jvm.internal.Intrinsics;
import java.util.regex.Pattern;

import selvivia.common.AppHelpers;
import kotlin.collections.SetsKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class StorageConfig {
    public final String protocol;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final String root;
    public final String share;
    public final String domain;
    public final boolean requireEncryption;
    public final boolean requireSigning;
    /**
     * Holds the hostKeySha256 argument; it may be empty, and only the sftp protocol checks its
     * format.
     */
    public final String hostKeyHash;

    public StorageConfig(String protocol, String host, int port, String username, String password, String root, String share, String domain, boolean requireEncryption, boolean requireSigning, String hostKeySha256) {
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(share, "share");
        Intrinsics.checkNotNullParameter(domain, "domain");
        Intrinsics.checkNotNullParameter(hostKeySha256, "hostKeySha256");
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.root = root;
        this.share = share;
        this.domain = domain;
        this.requireEncryption = requireEncryption;
        this.requireSigning = requireSigning;
        this.hostKeyHash = hostKeySha256;
        // protocol must be exactly one of the five lowercase names; SMB or Sftp is refused.
        if (!SetsKt.setOf(new String[]{"webdav", "smb", "ftp", "ftps", "sftp"}).contains(protocol)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Host must be non-blank, at most 253 chars, without whitespace, control or URL separator chars
        boolean hostValid = false;
        // Example: nas.local and nas:445 pass, since the colon is allowed, while user@nas, a host
        // containing a space, or a blank host is refused.
        if (!StringsKt.isBlank(host) && host.length() <= 253) {
            hostValid = true;
            for (int i = 0; i < host.length(); i++) {
                char ch = host.charAt(i);
                if (CharsKt.isWhitespace(ch) || StringsKt.contains("/\\@?#", ch, false) || ch < ' ') {
                    hostValid = false;
                    break;
                }
            }
        }
        if (!hostValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // The port must be 1 through 65535; the username may have up to 256 chars and the password
        // up to 1024, and both may be empty.
        if (!(1 <= port && port < 65536 && username.length() <= 256 && password.length() <= 1024)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        boolean credentialsValid = true;
        for (int i = 0; i < username.length(); i++) {
            // Any char below space (U+0000 to U+001F) in the username or password is refused; the
            // password loop runs only when the username has passed.
            if (username.charAt(i) < ' ') {
                credentialsValid = false;
                break;
            }
        }
        if (credentialsValid) {
            for (int i = 0; i < password.length(); i++) {
                if (password.charAt(i) < ' ') {
                    credentialsValid = false;
                    break;
                }
            }
        }
        if (!credentialsValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        AppHelpers.normalizePath(root);
        boolean shareValid = false;
        // Share and domain may be empty, and an empty share is what lets SMB take the share from
        // the path. A share may not contain / or \, so it stays a single path segment.
        if (share.length() <= 256 && domain.length() <= 256) {
            shareValid = true;
            for (int i = 0; i < share.length(); i++) {
                if (StringsKt.contains("/\\", share.charAt(i), false)) {
                    shareValid = false;
                    break;
                }
            }
        }
        if (!shareValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        boolean hostKeyValid = true;
        // Only sftp with a non-empty key is checked; other protocols, or an empty key, skip the
        // check. The whole string must be SHA256: followed by exactly 43 base64 chars and an
        // optional =.
        if (Intrinsics.areEqual(protocol, "sftp") && hostKeyHash.length() != 0) {
            String input = this.hostKeyHash;
            Pattern compile = Pattern.compile("SHA256:[A-Za-z0-9+/]{43}=?");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(pattern)");
            Intrinsics.checkNotNullParameter(input, "input");
            if (!compile.matcher(input).matches()) {
                hostKeyValid = false;
            }
        }
        if (!hostKeyValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }
}
