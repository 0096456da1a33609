/*
 * Zero-argument function that opens an InputStream for a URI through the given activity's
 * ContentResolver and hands it to the caller, who must close it.
 */
package app.capture;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class OpenInputStream extends Lambda implements Function0 {
    public final Context $context;
    public final Uri $uri;

    @Override
    public final Object invoke() {
        try {
            InputStream inputStreamOpenInputStream = this.$context.getContentResolver().openInputStream(this.$uri);
            // A null stream from the resolver becomes a NullPointerException instead of a null
            // result.
            Intrinsics.checkNotNull(inputStreamOpenInputStream);
            return inputStreamOpenInputStream;
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows checked exceptions such as FileNotFoundException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original throwable, checked or not, leaves invoke unwrapped;
        // the throw that calls this method never runs.
        throw (T) thrown;
    }

    public OpenInputStream(Activity activity, Uri uri) {
        super(0);
        this.$context = activity;
        this.$uri = uri;
    }
}
