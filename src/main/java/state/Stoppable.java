/*
 * Single callback with no arguments, which MainActivity forwards to Dart as onUnauthorized.
 */
package state;

/** Told when the backend rejected the token and the push service stops. */
public interface Stoppable {
    void a();
}
