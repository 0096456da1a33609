package app.codec;

/**
 * Exception with an error code.
 *
 */
public class CodedException extends Exception {
    /**
     * The error code.
     */
    public final long code;

    public CodedException(long code, String s) {
        super(s);
        this.code = code;
    }

    public CodedException(Exception e) {
        super(e);
        // Every wrapped exception shares the code 4294967295, which is 32 bits all set.
        code = 4294967295L;
    }
}
