package app.codec;

import com.hierynomus.smbj.share.StatusHandler;

/**
 * Filter accepting one extra code in addition to the codes accepted by the default dispatcher's filter.
 *
 */
public final class LongFilter implements StatusHandler {
    public final Dispatcher delegate;

    public LongFilter() {
        // Fixed at construction, so the fallback is always the default dispatcher's filter.
        delegate = Dispatcher.DEFAULT;
    }
    @Override
    public boolean isSuccess(final long code) {
        // Code 2147483693 is checked first, and anything else falls through to the delegate's
        // filter.
        return code == 2147483693L || delegate.getFilter().isSuccess(code);
    }
}
