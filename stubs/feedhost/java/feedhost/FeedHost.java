/*
 * Stand-in for the podcast's feed and media host, which cannot be reached here (see
 * README.md): an HTTP server on 127.0.0.1 that serves the files of a folder by path. Used
 * as the JVM's HTTP proxy, it answers the app's fixed feed and enclosure URLs unchanged.
 */
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class FeedHost {
    private final HttpServer server;
    private volatile File root;
    /** The Range header of each request, or "" where it had none, in order. */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /** A pause after each 4 KB of a body, so that a client can be seen mid-download. */
    public volatile int chunkDelayMillis;
    /** Answers as a server that sends no length and ignores Range: each file whole, chunked. */
    public volatile boolean noLengthNoRanges;

    public FeedHost(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-host");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Points the JVM's HTTP proxy here, so that every http:// URL reaches this host. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void setRoot(File root) {
        this.root = root;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        File file = new File(root, exchange.getRequestURI().getPath());
        try (RandomAccessFile in = file.isFile() ? new RandomAccessFile(file, "r") : null) {
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = in.length();
            long start = 0;
            if (range != null && !noLengthNoRanges && range.startsWith("bytes=") && range.endsWith("-")) {
                start = Long.parseLong(range.substring(6, range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - start);
            } else {
                exchange.sendResponseHeaders(200, noLengthNoRanges ? 0 : length);
            }
            in.seek(start);
            byte[] buffer = new byte[4096];
            OutputStream out = exchange.getResponseBody();
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (the app probes a length, then disconnects)
        } finally {
            exchange.close();
        }
    }
}
