/*
 * An AuthContext of kind 3 whose toString always returns fixed text.
 */
package app.auth;

public final class GssAuthContext extends AuthContext {
    @Override
    public final String toString() {
        return "GSSAuthenticationContext[null]";
    }
}
