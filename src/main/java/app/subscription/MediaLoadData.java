package app.subscription;

/**
 * Marker type shared by the subscription options; it declares no members.
 */
public interface MediaLoadData {
}
