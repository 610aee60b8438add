/*
 * One callback carries both values, so a running flag never arrives without its message.
 */
package coroutines;

/** Receives the push service's connection state together with its running flag. */
public interface EventListener {
    void e(boolean running, String message);
}
