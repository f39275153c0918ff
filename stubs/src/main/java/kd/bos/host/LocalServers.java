// Host stand-in support: starts the JDK's HTTP server on a free port of this machine's loopback for
// the replacements of outside servers (ESignServer, ChargeServer).
package kd.bos.host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class LocalServers {

    private LocalServers() {
    }

    /** A started server giving every request to the handler, on daemon threads named after it. */
    static HttpServer start(String name, HttpHandler handler) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the " + name, e);
        }
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
        // does not keep the host's JVM alive after a run.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }
}
