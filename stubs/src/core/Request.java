// Stand-in for an outside request framework's request: a plain holder of its parts.
package core;

public final class Request {
    public final String path;
    public final String query;
    public final Parameter header;
    public final Value body;
    public final Value callback;

    public Request(String path, String query, Parameter header, Value body, Value callback) {
        this.path = path;
        this.query = query;
        this.header = header;
        this.body = body;
        this.callback = callback;
    }
}
