/*
 * STAND-IN, not the real service: the configuration server's remote task data, which the SDK loads
 * by task id (GET {core.url.cfg}/mobile_clients/tasks/{id}) when a push message or an upload answer
 * names the id. It serves the task data it was given for an id, as it was given (the config
 * container the SDK's ConfigLoader reads), and counts the requests per id. An id it doesn't hold
 * gets the server's 404.
 */
package com.ixvoza.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteTaskDesk {

    private static final String PATH = "/mobile_clients/tasks/";
    private static final Map<StandInServer, RemoteTaskDesk> DESKS = new ConcurrentHashMap<>();

    private final StandInServer server;
    /** Task id to its task data, as given. */
    private final Map<Long, byte[]> taskData = new ConcurrentHashMap<>();
    /** Task id to the number of requests for it. */
    private final Map<Long, AtomicInteger> requests = new ConcurrentHashMap<>();

    private RemoteTaskDesk(StandInServer server) {
        this.server = server;
    }

    /** Called by StandInServer's constructor. */
    static void register(StandInServer server) {
        DESKS.put(server, new RemoteTaskDesk(server));
    }

    /** The task desk of a server. */
    public static RemoteTaskDesk of(StandInServer server) {
        return DESKS.get(server);
    }

    /** Holds the task data of the id; the server serves it from now on. */
    public void putTaskData(long taskId, byte[] data) {
        taskData.put(taskId, data.clone());
        server.route("GET", PATH + taskId, this::taskData);
    }

    /** How often the task data of the id was asked for. */
    public int requests(long taskId) {
        AtomicInteger count = requests.get(taskId);
        return count == null ? 0 : count.get();
    }

    private void taskData(HttpExchange exchange) throws IOException {
        long taskId = Long.parseLong(exchange.getRequestURI().getPath().substring(PATH.length()));
        requests.computeIfAbsent(taskId, id -> new AtomicInteger()).incrementAndGet();
        byte[] data = taskData.get(taskId);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
