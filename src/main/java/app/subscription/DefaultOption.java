/*
 * Option with no fields, so an instance carries only its type.
 */
package app.subscription;

public final class DefaultOption implements SubscriptionOption { }
