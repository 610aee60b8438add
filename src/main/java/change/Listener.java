/*
 * Declares no members, unlike the single-method Listener in app.push.
 */
package change;

public interface Listener {
}
