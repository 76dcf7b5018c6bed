// Replacement for the OSS service, for runs and tests on this machine: plain HTTP on loopback with
// path-style addresses /<bucket>/<key>, which the OSS SDK uses for an IP endpoint. PUT stores the
// object under the data folder, GET serves it (404 when it is missing). It checks no signature.
package ossreplacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class OssServer implements AutoCloseable {
    private final HttpServer server;

    private final Path dataFolder;

    /** Starts on a free loopback port; port 0 asks for any. */
    public OssServer(Path dataFolder, int port) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the endpoint settings, such as http://127.0.0.1:PORT. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Path file = dataFolder.resolve(exchange.getRequestURI().getPath().substring(1));
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    Files.createDirectories(file.getParent());
                    try (InputStream body = exchange.getRequestBody()) {
                        Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
                    exchange.sendResponseHeaders(200, -1);
                    break;
                case "GET":
                    if (!Files.isRegularFile(file)) {
                        // OSS answers a missing key with an XML error body naming NoSuchKey, but
                        // this stub sends the 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                        break;
                    }
                    // Unlike OSS, GET here sends no ETag, Last-Modified or Content-Type header.
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, exchange.getResponseBody());
                    break;
                default:
                    // Methods such as HEAD and DELETE, which OSS serves, get 405 here.
                    exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static String md5(Path file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
