package d6;

public final class a_2 extends c6.g_2 {

    public c6.f b = null;
    public final c6.f[] a;

    public a_2(c6.f[] a) {
        this.a = a;
    }

    /**
     * Parsers are tried in order. The first to return non-null is kept and used alone for every
     * later input, even if it then returns null.
     */
    @Override
    public final c6.e_2 c(String input)
    {
        if( b != null )
        {
            return b.c( input );
        }
        else
        {
            for( c6.f parser : this.a )
            {
                c6.e_2 file = parser.c( input );

                if( file != null )
                {
                    b = parser;
                    return file;
                }
            }
        }
        return null;
    }

}
