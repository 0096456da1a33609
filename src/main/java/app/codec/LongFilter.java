package app.codec;

import m3.k_2;

/**
 * Filter accepting one extra code in addition to the codes accepted by the default dispatcher's filter.
 *
 */
public final class LongFilter implements k_2 {
    public final Dispatcher delegate;

    public LongFilter() {
        // Fixed at construction, so the fallback is always the default dispatcher's filter.
        delegate = Dispatcher.DEFAULT;
    }
    @Override
    public boolean a(final long code) {
        // Code 2147483693 is checked first, and anything else falls through to the delegate's
        // filter.
        return code == 2147483693L || delegate.getFilter().a(code);
    }
}
