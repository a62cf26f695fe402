// Stand-in for the web services the app reads (app config, station web admin, NPE, feeds, weather, streams, ...):
// one small HTTP server answering http://<host>/<path> with the file stubs/content/<host>/<path> (query ignored,
// 404 when missing). The app keeps its own URLs; point the JVM at it as HTTP proxy:
// http.proxyHost=127.0.0.1, http.proxyPort=getPort().
package com.brivalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer implements HttpHandler {
    private final File mRoot;
    private HttpServer mServer;
    private ExecutorService mExecutor;


    /** Serves stubs/content of the working directory (the project root). */
    public ContentServer() {
        this(new File("stubs/content"));
    }


    public ContentServer(File root) {
        mRoot = root.getAbsoluteFile();
    }


    /** Listens on a free port of the loopback address (see {@link #getPort()}). */
    public void start() throws IOException {
        mExecutor = Executors.newCachedThreadPool();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }


    public int getPort() {
        return mServer.getAddress().getPort();
    }


    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }


    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // A proxy request carries the absolute URL
            final URI uri = exchange.getRequestURI();
            final File file = new File(new File(mRoot, String.valueOf(uri.getHost())), uri.getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(mRoot.getCanonicalPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            final byte[] content = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        finally {
            exchange.close();
        }
    }
}
