/*
 * A request moves through three calls. createRequest builds it without storing it, setRequest
 * makes it pending, and flush copies the pending one to the dispatcher only after open. Until then
 * the dispatcher holds null, and a later setRequest replaces one not yet flushed. The connection
 * is stored as given, null included, and is only read back through getConnection.
 */
package app.session.task;

import core.Parameter;
import core.Request;
import core.Value;

/** A connection's session: builds a request, holds it as pending and hands it to its dispatcher on flush. */
public final class Session {
    public final Dispatcher dispatcher = new Dispatcher();
    private final Object connection;
    private boolean opened;
    private Request pending;

    public Session(Object connection) {
        this.connection = connection;
    }

    public Object getConnection() {
        return connection;
    }

    public void open() {
        opened = true;
    }

    public Request createRequest(String path, String query, Parameter header, Value body, Value callback) {
        return new Request(path, query, header, body, callback);
    }

    public void setRequest(Request request) {
        pending = request;
    }

    /** Makes the pending request the one the dispatcher delivers; a session never opened delivers none. */
    public void flush() {
        if (opened) {
            dispatcher.request = pending;
        }
    }
}
