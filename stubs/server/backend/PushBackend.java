// Stand-in for the push backend (the real server is not to be had here): a small HTTP server on
// 127.0.0.1, JDK only, serving the login prompts that were posted to it, as an event stream and as a
// poll, to a client that sends the right bearer token.
//
//   java stubs/server/backend/PushBackend.java PORT TOKEN [--no-stream]
//
// GET    /api/authenticator/prompts/stream  event stream: "prompts" at once and on every change, ":" every 15 s
// GET    /api/authenticator/prompts         {"prompts":[...]}
// POST   /api/authenticator/prompts         {"id","device","location"}: raises a login attempt
// DELETE /api/authenticator/prompts/ID      settles it
// It prints one line a request and stops by itself after five minutes with no request or stream.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushBackend {
    private static final String PROMPTS = "/api/authenticator/prompts";
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");

    private final String token;
    private final boolean stream;
    private final Map<String, String> pending = new LinkedHashMap<>();
    private int version;
    private volatile long lastActivity = System.currentTimeMillis();
    public final HttpServer server;

    public PushBackend(int port, String token, boolean stream) throws IOException {
        this.token = token;
        this.stream = stream;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "PushBackend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PROMPTS, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java PushBackend.java PORT TOKEN [--no-stream]");
            System.exit(2);
        }
        boolean stream = !(args.length > 2 && args[2].equals("--no-stream"));
        PushBackend backend = new PushBackend(Integer.parseInt(args[0]), args[1], stream);
        System.out.println("PushBackend on http://127.0.0.1:" + backend.port() + (stream ? "" : " (no stream)"));
        while (System.currentTimeMillis() - backend.lastActivity < 300_000) {
            Thread.sleep(1000);
        }
        System.out.println("PushBackend: five minutes idle, stopping");
        backend.server.stop(0);
        System.exit(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastActivity = System.currentTimeMillis();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            status = route(exchange, method, path);
        } catch (IOException e) {
            status = -1;
        } finally {
            exchange.close();
        }
        System.out.println(method + " " + path + " -> " + (status < 0 ? "closed by client" : status));
    }

    private int route(HttpExchange exchange, String method, String path) throws IOException {
        if (method.equals("POST") && path.equals(PROMPTS)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Matcher id = ID.matcher(body);
            if (!body.startsWith("{") || !id.find()) {
                return send(exchange, 400, "{\"error\":\"a prompt is an object with an id\"}");
            }
            change(id.group(1), body);
            return send(exchange, 201, body);
        }
        if (method.equals("DELETE") && path.startsWith(PROMPTS + "/")) {
            return change(path.substring(PROMPTS.length() + 1), null) ? send(exchange, 204, null) : send(exchange, 404, null);
        }
        if (!method.equals("GET")) {
            return send(exchange, 405, null);
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return send(exchange, 401, "{\"error\":\"unauthorized\"}");
        }
        if (path.equals(PROMPTS)) {
            synchronized (this) {
                return send(exchange, 200, snapshot());
            }
        }
        if (!path.equals(PROMPTS + "/stream") || !stream) {
            return send(exchange, 404, null);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        System.out.println("GET " + path + " -> 200, streaming");
        OutputStream out = exchange.getResponseBody();
        int sent = -1;
        while (true) {
            String event;
            synchronized (this) {
                if (sent == version) {
                    try {
                        wait(15_000);
                    } catch (InterruptedException e) {
                        return 200;
                    }
                }
                event = sent == version ? ": keep-alive\n\n" : "event: prompts\ndata: " + snapshot() + "\n\n";
                sent = version;
            }
            out.write(event.getBytes(StandardCharsets.UTF_8));
            out.flush();
            lastActivity = System.currentTimeMillis();
        }
    }

    /** Adds or replaces a prompt (body not null) or removes it; wakes the streams when the set changed. */
    private synchronized boolean change(String id, String body) {
        boolean changed = body == null ? pending.remove(id) != null : !body.equals(pending.put(id, body));
        if (changed) {
            version++;
            notifyAll();
        }
        return changed;
    }

    private String snapshot() {
        return "{\"prompts\":[" + String.join(",", pending.values()) + "]}";
    }

    private static int send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        return status;
    }
}
