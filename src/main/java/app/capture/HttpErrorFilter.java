package app.capture;

import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

/**
 * True only for InvalidResponseCodeException instances; any other object, including null, gives false.
 */
public final class HttpErrorFilter extends Lambda implements Function1 {
    public static final HttpErrorFilter instance = new HttpErrorFilter();

    @Override
    public final Object invoke(Object obj) {
        return Boolean.valueOf(obj instanceof InvalidResponseCodeException);
    }

    public HttpErrorFilter() {
        super(1);
    }
}
