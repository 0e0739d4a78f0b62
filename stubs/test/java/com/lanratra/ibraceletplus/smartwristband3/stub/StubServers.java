/*
 * Stand-in servers (test side): starts and stops the member server stand-in and the weather
 * stand-in together, for tests and the start, and holds the HTTP plumbing both share.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServers {

    private StubServers() {
    }

    public static void start() {
        MemberServer.start();
        WeatherServer.start();
    }

    public static void stop() {
        MemberServer.stop();
        WeatherServer.stop();
    }

    /** An HTTP server on the address that stubs/hosts gives host, served by daemon threads. */
    static HttpServer listen(String host, int port, HttpHandler handler, final String threadName) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        }));
        http.createContext("/", handler);
        return http;
    }

    static void close(HttpServer http) {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }
}
