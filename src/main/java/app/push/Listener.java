/*
 * Single-method callback that a Dispatcher invokes with the request it holds.
 */
package app.push;

import core.Request;

/** Handed each request a session's dispatcher delivers. */
public interface Listener {
    void onRequest(Request request);
}
