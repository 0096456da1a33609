package app.auth;

/**
 * createResponse may throw x2.c_2; accepts says whether a context is handled.
 */
public interface AuthHandler {
    void attach(c3.c_2 listener);

    AuthData createResponse(AuthContext context, byte[] data, f3.b_2 listener) throws x2.c_2;

    boolean accepts(AuthContext authContext);
}
