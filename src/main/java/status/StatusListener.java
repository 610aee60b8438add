/*
 * MainActivity passes the text on to Dart unchanged as onPrompts.
 */
package status;

/** Receives the pending prompts as a JSON array text. */
public interface StatusListener {
    void f(String message);
}
