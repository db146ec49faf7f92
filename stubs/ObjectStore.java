/*
 * Stand-in for the HTTPS object store that the loader's baseUrl names: a file server on localhost
 * that serves one folder with GET, answering a "Range: bytes=N-" request with 206. Its certificate
 * is the self-signed localhost one in stubs/localhost.p12. It prints one line per request.
 * Usage: java stubs/ObjectStore.java [port (8443)] [folder (target/store)]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ObjectStore {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path root = Paths.get(args.length > 1 ? args[1] : "target/store").toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(Paths.get("stubs", "localhost.p12").toFile())) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(exchange, root);
            }
        });
        server.start();
        System.out.println("Object store serving " + root + " at https://localhost:" + port + "/");
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            log(exchange, range, 404);
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(file);
        long from;
        int status = 200;
        // A start at or past the file's end, or any other Range form, gets the whole file with 200
        // in this stub. HTTP instead answers a range whose start lies past the end with 416.
        if (range != null && range.matches("bytes=\\d+-")
            && (from = Long.parseLong(range.substring(6, range.length() - 1))) < size) {
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        } else {
            from = 0;
        }
        // Logged before the answer, so the line is out before the client has the response.
        log(exchange, range, status);
        exchange.sendResponseHeaders(status, size - from);
        try (InputStream input = Files.newInputStream(file); OutputStream output = exchange.getResponseBody()) {
            input.skip(from);
            input.transferTo(output);
        } catch (IOException exception) {
            System.out.println("  transfer broken: " + exception.getMessage());
        }
    }

    private static void log(HttpExchange exchange, String range, int status) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
            + (range == null ? "" : " Range " + range) + " -> " + status);
    }
}
