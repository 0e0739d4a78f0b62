/*
 * Stand-in servers (test side): starts and stops the member server stand-in and the weather
 * stand-in together, for tests and the start, and holds the HTTP plumbing both share.
 */
package com.lanratra.ibraceletplus.smartwristband3.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

/**
 * Both servers bind the address that stubs/hosts gives on fixed ports, so listen throws
 * IOException when a port is taken; close stops at once, dropping exchanges in progress, and ends
 * the handler threads.
 */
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

    /**
     * An HTTP server on the address that stubs/hosts gives host, served by daemon threads; with tls, an HTTPS
     * server with the JVM's default key (javax.net.ssl.keyStore, which the build makes and the JVM trusts).
     */
    static HttpServer listen(String host, int port, boolean tls, HttpHandler handler, final String threadName)
            throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        HttpServer http = tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        if (tls) {
            try {
                ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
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
