/*
 * Parses FTP listing lines by trying each parser in array order. The first parser that returns a
 * non-null file is remembered in b. From then on every line goes only to that parser, even when it
 * returns null.
 */
package d6;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPFileEntryParserImpl;

public final class a_2 extends FTPFileEntryParserImpl {

    public FTPFileEntryParser b = null;
    public final FTPFileEntryParser[] a;

    public a_2(FTPFileEntryParser[] a) {
        this.a = a;
    }

    @Override
    public final FTPFile parseFTPEntry(String input)
    {
        if( b != null )
        {
            return b.parseFTPEntry( input );
        }
        else
        {
            for( FTPFileEntryParser parser : this.a )
            {
                FTPFile file = parser.parseFTPEntry( input );

                if( file != null )
                {
                    b = parser;
                    return file;
                }
            }
        }
        // Reached when no parser accepts the line or the array is empty. b stays null, so the next
        // line tries every parser again.
        return null;
    }

}
