package app.auth;

import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.connection.ConnectionContext;

/**
 * createResponse may throw TransportException; accepts says whether a context is handled.
 */
public interface AuthHandler {
    void attach(SmbConfig listener);

    AuthData createResponse(AuthContext context, byte[] data, ConnectionContext listener) throws TransportException;

    boolean accepts(AuthContext authContext);
}
