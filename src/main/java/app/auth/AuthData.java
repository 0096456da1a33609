/*
 * Pairs a request byte array with a response set later; both arrays are stored by reference, not
 * copied.
 */
package app.auth;

public final class AuthData {
    public byte[] request;
    public byte[] response;

    public AuthData() {}

    public AuthData(byte[] request) {
        this.request = request;
    }

    public final void setResponse(byte[] response) {
        this.response = response;
    }
}
