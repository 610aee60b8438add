// Stand-in for an outside request framework's response.
package core;

public final class Response {
}
