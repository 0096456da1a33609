package app.error;

import app.codec.b_2;

/**
 * Built either from a numeric code and message, or by wrapping a cause.
 */
public final class StreamException extends b_2 {
    public StreamException(long code, String message) {
        super(code, message);
    }

    public StreamException(Exception cause) {
        super(cause);
    }
}
