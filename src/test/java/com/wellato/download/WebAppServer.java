/*
 * Starts the web app from src/main/webapp in an embedded Jetty server on a free port, after
 * pointing the registry.home system property at a registry folder, and talks to it over raw
 * HTTP/1.0 sockets. Tests construct it, call get or post, read status, Location and body from the
 * Response, and finally call stop. The constructor sets registry.home before server.start(), so
 * the app sees the folder when it starts.
 */
package com.wellato.download;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web app as web.xml joins it, in Jetty on a free port, with registry.home at a copy of
 * the shipped registry/ folder; and sends plain HTTP requests to it.
 */
public class WebAppServer {

    public final File registryHome;
    /**
     * Port 0 lets the operating system pick a free port, and send reads the chosen port back from
     * the connector.
     */
    private final Server server = new Server(0);

    public WebAppServer() throws Exception {
        // Each default instance gets a fresh temporary copy, so tests that edit registry files
        // never change the shipped folder or another class's copy.
        this(copyRegistry(Files.createTempDirectory("registry")));
    }

    /** registryHome null starts the app with no registry.home set. */
    public WebAppServer(File registryHome) throws Exception {
        this.registryHome = registryHome;
        if (registryHome == null) {
            // The property is JVM-wide, so it is cleared explicitly in case an earlier instance in
            // the same run set it.
            System.clearProperty("registry.home");
        } else {
            System.setProperty("registry.home", registryHome.getPath());
        }
        // Inserts Jetty's annotation configuration before the jetty-web.xml step, so annotated
        // classes are scanned as well as those declared in web.xml.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // The path is relative to the working directory. These tests also read registry/ and
        // stubs/ that way, so they must run from the project root.
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web app use the classes on the test classpath, so the
        // tests and the app share one copy of classes such as RegistryUtil.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
    }

    /**
     * Copies only the top-level regular files of registry/, not subfolders, and keeps their
     * timestamps. The target folder is created if missing. An existing file of the same name makes
     * Files.copy throw, since REPLACE_EXISTING is not given.
     */
    static File copyRegistry(Path target) throws IOException {
        Path source = new File("registry").toPath();
        Files.createDirectories(target);
        try (Stream<Path> files = Files.list(source)) {
            // The method reference turns the stream into an Iterable, so the loop body can throw
            // IOException, which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, target.resolve(file.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return target.toFile();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** A GET; userAgent null sends no User-Agent header. */
    public Response get(String pathAndQuery, String userAgent) throws IOException {
        return send("GET " + pathAndQuery, userAgent, null);
    }

    public Response post(String path, String userAgent, String form) throws IOException {
        return send("POST " + path, userAgent, form);
    }

    private Response send(String requestLine, String userAgent, String form) throws IOException {
        // The port is looked up on each call because the server was started on port 0.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        try (Socket socket = new Socket("localhost", port)) {
            // With HTTP/1.0 and no keep-alive, the server closes the connection after its reply,
            // so reading to the end of the stream yields exactly one response.
            StringBuilder request = new StringBuilder(requestLine).append(" HTTP/1.0\r\nHost: localhost\r\n");
            if (userAgent != null) {
                request.append("User-Agent: ").append(userAgent).append("\r\n");
            }
            if (form != null) {
                // Content-Length is form.length(), a char count. It equals the UTF-8 byte count
                // only while the form is ASCII, as every form in these tests is.
                request.append("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: ")
                        .append(form.length()).append("\r\n\r\n").append(form);
            } else {
                request.append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // transferTo returns only once the server closes the socket.
            in.transferTo(all);
            return new Response(all.toString(StandardCharsets.UTF_8));
        }
    }

    public static class Response {
        public final int status;
        public final String location;
        public final String body;

        Response(String raw) {
            // The head ends at the first blank line, and the body is everything after it. A reply
            // without a blank line gives -1 here, and substring then throws.
            int headEnd = raw.indexOf("\r\n\r\n");
            String head = raw.substring(0, headEnd);
            body = raw.substring(headEnd + 4);
            // The status is the second space-separated token of the status line, e.g. 302 from
            // "HTTP/1.1 302 Found".
            status = Integer.parseInt(head.split(" ")[1]);
            String found = null;
            for (String line : head.split("\r\n")) {
                // Header names are matched case-insensitively, and the last Location line wins.
                // The value starts after the nine characters of "location:".
                if (line.toLowerCase().startsWith("location:")) {
                    found = line.substring(9).trim();
                }
            }
            location = found;
        }
    }
}
