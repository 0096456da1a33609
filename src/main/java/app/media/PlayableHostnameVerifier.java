/*
 * Verifies a TLS peer by comparing the requested host name with the host in the item's URL. Square
 * brackets are stripped from both ends of each, and only an exact, case-sensitive match is
 * accepted.
 */
package app.media;

import android.net.Uri;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// Accepts only the host of the item's URL, ignoring IPv6 brackets.
public final class PlayableHostnameVerifier implements HostnameVerifier {
    public final Playable item;

    public PlayableHostnameVerifier(Playable playable) {
        this.item = playable;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String name, SSLSession session) {
        Playable playable = this.item;
        Intrinsics.checkNotNullParameter(playable, "$item");
        Intrinsics.checkNotNullExpressionValue(name, "name");
        String bareName = StringsKt.trim(name, new char[]{'[', ']'});
        String host = Uri.parse(playable.url).getHost();
        // A URL with no host becomes an empty string, so any name that is not empty after trimming
        // is then rejected.
        if (host == null) {
            host = "";
        }
        return Intrinsics.areEqual(bareName, StringsKt.trim(host, new char[]{'[', ']'}));
    }
}
