/*
 * Option with no fields, whose explicit constructor adds no work to creation.
 */
package app.subscription;

public final class Marker implements SubscriptionOption {
    public Marker() {
        // no-op
    }
}
