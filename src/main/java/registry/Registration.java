/*
 * Declares no members, so it serves only as a type to implement.
 */
package registry;

public interface Registration {
}
