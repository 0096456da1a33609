package util;

/** One step of a data class's hashCode: (hash + the value's hash, 0 for null) times the multiplier. */
public final class HashUtils {
    private HashUtils() {
    }

    public static int hashStep(Object value, int hash, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
