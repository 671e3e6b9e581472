package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Stand-in for the update server, which is not here: serves the files of a folder on 127.0.0.1.
 * GET answers with Last-Modified, a file not modified since If-Modified-Since with 304, and a
 * missing file with 404.
 */
public final class UpdateServer
{
    private final HttpServer aServer;

    private UpdateServer(final HttpServer pServer)
    {
        aServer = pServer;
    }

    /**
     * @param pPort the port, or 0 for any free one
     */
    public static UpdateServer start(final Path pRoot, final int pPort) throws IOException
    {
        final Path vRoot = pRoot.toAbsolutePath().normalize();
        final HttpServer vServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        vServer.createContext("/", pExchange -> serve(vRoot, pExchange));
        vServer.start();
        return new UpdateServer(vServer);
    }

    public int getPort()
    {
        return aServer.getAddress().getPort();
    }

    public void stop()
    {
        aServer.stop(0);
    }

    private static void serve(final Path pRoot, final HttpExchange pExchange) throws IOException
    {
        try {
            final Path vFile = pRoot.resolve(pExchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(pExchange.getRequestMethod())) {
                pExchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!vFile.startsWith(pRoot) || !Files.isRegularFile(vFile)) {
                pExchange.sendResponseHeaders(404, -1);
                return;
            }
            // HTTP dates have whole seconds.
            final Instant vModified = Instant.ofEpochSecond(Files.getLastModifiedTime(vFile).toInstant().getEpochSecond());
            pExchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(vModified.atZone(ZoneOffset.UTC)));
            final Instant vSince = parseDate(pExchange.getRequestHeaders().getFirst("If-Modified-Since"));
            if (vSince != null && !vModified.isAfter(vSince)) {
                pExchange.sendResponseHeaders(304, -1);
                return;
            }
            pExchange.sendResponseHeaders(200, Files.size(vFile));
            try (OutputStream vBody = pExchange.getResponseBody()) {
                Files.copy(vFile, vBody);
            }
        } finally {
            pExchange.close();
        }
    }

    /**
     * @return the time of an HTTP date, or null for none or one that cannot be read
     */
    private static Instant parseDate(final String pDate)
    {
        try {
            return pDate != null ? ZonedDateTime.parse(pDate, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() : null;
        } catch (DateTimeParseException pEx) {
            return null;
        }
    }

    /**
     * Serves the folder of the first argument at the port of the system property
     * update.server.port (8080 unless set) until stopped.
     */
    public static void main(final String[] pArgs) throws IOException
    {
        final UpdateServer vServer = start(Paths.get(pArgs[0]), Integer.getInteger("update.server.port", 8080));
        System.out.println("Serving " + pArgs[0] + " at http://127.0.0.1:" + vServer.getPort() + "/");
    }
}
