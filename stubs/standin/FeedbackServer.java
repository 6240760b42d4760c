/* Stand-in for the feedback service at https://invoice-feedback.example/, which is not here.
   An HTTPS server on this machine that takes each POSTed JSON report, keeps it as one line of a
   file (or prints it) and answers 204. Its key is the JVM's javax.net.ssl.keyStore; the README
   says how to start it. */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.net.ssl.SSLContext;

public final class FeedbackServer {
    private final HttpsServer server;

    private FeedbackServer(HttpsServer server) { this.server = server; }

    /** Listens on {@code port}; each report is added to {@code reports}, or printed when null. */
    public static FeedbackServer start(int port, Path reports) throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        s.createContext("/", ex -> {
            try (ex) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    ex.sendResponseHeaders(405, -1);
                    return;
                }
                String report = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        .replace("\n", " ") + "\n";
                if (reports == null) System.out.print(report);
                else Files.writeString(reports, report,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                ex.sendResponseHeaders(204, -1);
            }
        });
        s.start();
        return new FeedbackServer(s);
    }

    public void stop() { server.stop(0); }

    /** Arguments: the port (443) and the file the reports go to (none: printed). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443,
              args.length > 1 ? Paths.get(args[1]) : null);
    }
}
