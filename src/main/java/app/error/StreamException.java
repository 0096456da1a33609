/*
 * Passes either a numeric code with a message, or another exception, straight to CodedException.
 */
package app.error;

import app.codec.CodedException;

public final class StreamException extends CodedException {
    public StreamException(long code, String message) {
        super(code, message);
    }

    public StreamException(Exception cause) {
        super(cause);
    }
}
