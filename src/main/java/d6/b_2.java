/*
 * An abstract base for regex-driven FTP listing parsers, holding a compiled pattern, the last
 * match and a timestamp parser. Subclasses call h to match a whole line, then read capture groups
 * with g and parse dates with i. The match state in b and c is overwritten by each h call, so g
 * always reads the latest line. configure fills any missing date formats from the subclass's f()
 * defaults before configuring the timestamp parser.
 */
package d6;

import java.text.ParseException;
import java.util.Calendar;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.Configurable;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFileEntryParserImpl;
import org.apache.commons.net.ftp.parser.FTPTimestampParserImpl;

public abstract class b_2 extends FTPFileEntryParserImpl implements Configurable {
    public final FTPTimestampParserImpl d;
    public Pattern a;
    public MatchResult b;
    public Matcher c;

    public b_2() {
        this.d = new FTPTimestampParserImpl();
        // Flag 32 is Pattern.DOTALL. For "01-02-03 10:00AM <DIR> docs", group 3 is "<DIR>", group
        // 4 is null and group 5 is "docs"; a file line fills group 4 with its digits instead.
        e(32, "(\\S+)\\s+(\\S+)\\s+(?:(<DIR>)|([0-9]+))\\s+(\\S.*)");
    }

    public b_2(String regex) {
        this.d = new FTPTimestampParserImpl();
        e(0, regex);
    }

    public final void e(int flags, String regex) {
        try {
            this.a = Pattern.compile(regex, flags);
        } catch (PatternSyntaxException pse) {
            // A bad regex surfaces as an IllegalArgumentException that names the regex; the
            // PatternSyntaxException is not attached as its cause.
            throw new IllegalArgumentException("Unparseable regex supplied: ".concat(regex));
        }
    }

    public abstract FTPClientConfig f();

    @Override
    public final void configure(FTPClientConfig config) {
        Configurable timestampParser = this.d;
        if (timestampParser instanceof Configurable) {
            FTPClientConfig defaults = f();
            // The caller's config is mutated: its null default and recent date formats are filled
            // from f() defaults.
            if (config != null) {
                if (config.getDefaultDateFormatStr() == null) {
                    config.setDefaultDateFormatStr(defaults.getDefaultDateFormatStr());
                }
                if (config.getRecentDateFormatStr() == null) {
                    config.setRecentDateFormatStr(defaults.getRecentDateFormatStr());
                }
                timestampParser.configure(config);
                return;
            }
            // With a null config, the f() defaults are passed through unchanged.
            timestampParser.configure(defaults);
        }
    }

    /**
     * Parsing is delegated to the timestamp parser, which throws ParseException for input it
     * cannot read.
     */
    public final Calendar i(String input) throws ParseException {
        return this.d.parseTimestamp(input);
    }

    /**
     * Returns null when h has not run or the last line failed to match; a group number beyond the
     * pattern's groups makes MatchResult throw.
     */
    public final String g(int group) {
        MatchResult m = this.b;
        if (m == null) {
            return null;
        }
        return m.group(group);
    }

    public final boolean h(String input) {
        // Clearing b first means a failed match never leaves the previous line's groups readable
        // through g.
        this.b = null;
        this.c = this.a.matcher(input);
        // matches() requires the entire line to fit the pattern, not just a prefix or substring.
        if (this.c.matches()) {
            this.b = this.c.toMatchResult();
        }
        return this.b != null;
    }
}
