/*
 * Immutable option pairing a delay value with a sticky flag, both fixed at construction.
 */
package app.subscription;

public final class DelayOption implements SubscriptionOption {
    public final long delay;
    public final boolean sticky;

    public DelayOption(final long delay, final boolean sticky) {
        this.delay = delay;
        this.sticky = sticky;
    }
}
