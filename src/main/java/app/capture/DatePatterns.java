package app.capture;

import kotlin.text.Regex;

/**
 * Shared date regexes; groups 1 to 3 hold year, month and day as digit strings.
 */
public final class DatePatterns {
    // yyyy-MM-dd or yyyy:MM:dd, optionally followed by a time part.
    public static final Regex dashedDatePattern = new Regex("^(\\d{4})[:-](\\d{2})[:-](\\d{2})(?:$|[Tt\\s].*)");
    // yyyyMMdd, optionally followed by a time part.
    public static final Regex compactDatePattern = new Regex("^(\\d{4})(\\d{2})(\\d{2})(?:$|[Tt\\s].*)");
    public static final DatePatterns instance = new DatePatterns();
}
