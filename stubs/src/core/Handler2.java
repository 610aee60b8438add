// Stand-in for an outside request framework's handler type.
package core;

public interface Handler2 {
    void run(Request request, Response response);
}
