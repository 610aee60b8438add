/*
 * Declares no members, so implementing it adds nothing but the type.
 */
package change;

public interface ChangeSet {
}
