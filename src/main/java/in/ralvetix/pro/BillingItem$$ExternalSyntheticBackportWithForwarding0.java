/*
 * Declares an empty public final class with no members.
 */
package in.ralvetix.pro;

public final class BillingItem$$ExternalSyntheticBackportWithForwarding0 {}
