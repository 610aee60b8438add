/*
 * Holds the request an opened Session last flushed, null before that, and gives it to whichever
 * listener notifyListener receives; the HashSet keeps one entry per listener instance.
 */
package app.session.task;

import app.push.Listener;
import core.Request;

import java.util.Collection;
import java.util.HashSet;

/** Delivers a session's flushed request to listeners. */
public final class Dispatcher {
    public final Collection<Listener> listeners = new HashSet<>();
    Request request;

    public void notifyListener(Listener listener) {
        listener.onRequest(request);
    }
}
