/*
 * Runs an HTTP server on a free loopback port for tests. It gives download code a real image and
 * error statuses to try, and it records each post so tests can check what was sent. The
 * constructor starts the server, url builds addresses on the chosen port, awaitPost reads the
 * recorded posts against a deadline, and close stops the server. Tests open it in
 * try-with-resources, so the port is released after each one.
 */
package com.zenbevio.neo.firebase.message;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A server on 127.0.0.1: GET /img.png gives a 3x2 PNG, other GETs 404; each POST is recorded as
 * "path body" and answered with status 200, or 500 under /fail.
 */
class LocalServer implements AutoCloseable {
    /**
     * Filled on the server's handler thread and drained by awaitPost on the test thread, so it is
     * a queue that is safe to share between threads.
     */
    final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    posts.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // The body is recorded before the status is chosen, so a post to a path such as
                // /fail/x is still recorded even though it gets 500.
                status = exchange.getRequestURI().getPath().startsWith("/fail") ? 500 : 200;
                reply = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (exchange.getRequestURI().getPath().equals("/img.png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A 3 by 2 RGB image with default pixel values, encoded as PNG; tests check a
                // width of 3 and a height of 2.
                ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
                reply = png.toByteArray();
            } else {
                status = 404;
                reply = new byte[0];
            }
            // A length of -1 tells the server there is no body, which is the case for the 404's
            // empty reply; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The first POST within the given seconds whose "path body" contains the text, or null. */
    String awaitPost(String text, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Each poll waits only for the time left before the deadline. Posts that do not match are
        // taken off the queue and dropped, and null comes back once time runs out; for example, 5
        // seconds sets the deadline 5e9 ns from now.
        for (String post; (post = posts.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (post.contains(text)) {
                return post;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
