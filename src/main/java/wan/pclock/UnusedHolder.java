/*
 * Declares an empty final class with no members.
 */
package wan.pclock;

public final class UnusedHolder {
}
