// Stand-in for the usage-log collection service that com.lab.collection.DataAgent posts to (the hosts
// logs-cn.example / logs-tw.example, path /log/write): a small HTTP server that accepts the posted JSON
// array of log entries and keeps what it received. Tests point the host name at 127.0.0.1 through the
// hosts file next to this class (see surefire's argLine in pom.xml) and start this server on port 80.
package com.zalvibex.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CollectionServer {
    private final HttpServer server;
    private final List<JSONObject> entries = new ArrayList<>();
    private int posts;
    private boolean failing;

    private CollectionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/log/write", this::serve);
        server.start();
    }

    /** Listens on 127.0.0.1 at the given port (0: any free one). */
    public static CollectionServer start(int port) throws IOException {
        return new CollectionServer(port);
    }

    /** Every entry received by an accepted post, in arrival order. */
    public synchronized List<JSONObject> entries() {
        return new ArrayList<>(entries);
    }

    /** Posts that arrived, accepted or refused. */
    public synchronized int posts() {
        return posts;
    }

    /** While failing, posts are answered 503 and nothing is kept. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized void clear() {
        entries.clear();
        posts = 0;
        failing = false;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body = Backend.readAll(ex.getRequestBody());
        int status;
        synchronized (this) {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
            } else {
                posts++;
                if (failing) {
                    status = 503;
                } else {
                    status = keep(new String(body, StandardCharsets.UTF_8)) ? 200 : 400;
                }
            }
        }
        byte[] reply = (status == 200 ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Keeps the entries of a JSON array of objects; anything else is refused. */
    private boolean keep(String text) {
        JSONArray array;
        try {
            array = JSON.parseArray(text);
        } catch (Exception e) {
            return false;
        }
        if (array == null) {
            return false;
        }
        List<JSONObject> got = new ArrayList<>();
        for (Object o : array) {
            if (!(o instanceof JSONObject)) {
                return false;
            }
            got.add((JSONObject) o);
        }
        entries.addAll(got);
        return true;
    }
}
