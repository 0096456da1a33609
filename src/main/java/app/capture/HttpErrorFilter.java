package app.capture;

import o1.x_2;

import t4.Function1;

import u4.Lambda;

/**
 * True only for x_2 instances; any other object, including null, gives false.
 */
public final class HttpErrorFilter extends Lambda implements Function1 {
    public static final HttpErrorFilter instance = new HttpErrorFilter();

    @Override
    public final Object invoke(Object obj) {
        return Boolean.valueOf(obj instanceof x_2);
    }

    public HttpErrorFilter() {
        super(1);
    }
}
