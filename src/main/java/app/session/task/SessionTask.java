/*
 * Wraps the parts of one request (path, query, header, body, callback) for a session, and when run
 * on a session with a connection, turns them into the session's current request, then notifies
 * every listener held by the session's dispatcher.
 */
package app.session.task;

import app.push.Listener;

import push.notifications.Logger;

import core.Handler2;
import core.Response;
import core.Request;
import core.Parameter;
import core.Value;

import java.util.HashSet;

public final class SessionTask implements Handler2
{
    public final Session session;
    public final String path;
    public final String query;
    public final Parameter header;
    public final Value body;
    public final Value callback;

    public SessionTask(
        final Session session,
        final String path,
        final String query,
        final Parameter header,
        final Value body,
        final Value callback)
    {
        this.session = session;
        this.path = path;
        this.query = query;
        this.header = header;
        this.body = body;       
        this.callback = callback;
    }

    /**
     * The incoming request and response are ignored; all input comes from the fields set at
     * construction.
     */
    @Override
    public final void run(final Request request, final Response response)
    {
        final Session session = this.session;

        // Without a connection the task does nothing at all.
        if(session.getConnection() != null)
        {
            session.open();    
            session.setRequest
            (
                session.createRequest(this.path, this.query, this.header, this.body, this.callback)
            );
                                      
            // Flush comes after the request is set and before any listener is notified.
            session.flush();

            // Hand every registered listener to the dispatcher
            final Dispatcher dispatcher = session.dispatcher;
            Logger.log();
            // The cast throws ClassCastException unless listeners is a HashSet, whose iteration
            // order is unspecified.
            for(final Listener listener : (HashSet<Listener>) dispatcher.listeners)
            {
                dispatcher.notifyListener(listener);
            }
        }
    }    
}
