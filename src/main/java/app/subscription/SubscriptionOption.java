/*
 * Declares no members of its own, so implementing options share only the MediaLoadData supertype.
 */
package app.subscription;

public interface SubscriptionOption extends MediaLoadData {
}
