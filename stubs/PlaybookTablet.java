/*
 * STAND-IN, not the real device: a plain stand-in for a tablet in development mode, so that
 * BlackBerryPlaybookServlet can log in and deploy a .bar file on this machine. It serves HTTPS
 * on 127.0.0.1:443 with a self-signed certificate that it makes for itself with the JDK's keytool,
 * and answers only what DeviceLoginUtil and DeployerUtil send:
 *   GET  /cgi-bin/login.cgi?request_version=1     a password challenge (SHA-512, salt, count)
 *   GET  /cgi-bin/login.cgi?challenge_data=...    success with a dtmauth cookie, or denied
 *   POST /cgi-bin/appInstaller.cgi                keeps the bar and names the installed package
 * Start it (as root, for port 443) from the project's root:
 *   java -Dtablet.password=playbook stubs/PlaybookTablet.java
 * Settings (system properties): tablet.password (default playbook), tablet.attempts (failed
 * logins allowed, default 5), tablet.dir (where received bars go, default <tmp>/tablet),
 * tablet.port (default 443).
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class PlaybookTablet {

    private static final int ALGORITHM_SHA512 = 2;
    private static final int ITERATIONS = 1000;

    private final String password = System.getProperty("tablet.password", "playbook");
    private final int allowedFailures = Integer.getInteger("tablet.attempts", 5);
    private final File barDir = new File(System.getProperty("tablet.dir",
            new File(System.getProperty("java.io.tmpdir"), "tablet").getPath()));
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = new HashSet<>();
    private int failedAttempts;
    private String challenge;
    private byte[] salt;

    public static void main(String[] args) throws Exception {
        new PlaybookTablet().serve(Integer.getInteger("tablet.port", 443));
    }

    private void serve(int port) throws Exception {
        barDir.mkdirs();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        char[] storePass = hex(randomBytes(8)).toCharArray();
        kmf.init(selfSignedKeyStore(storePass), storePass);
        ssl.init(kmf.getKeyManagers(), null, random);
        try (SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("tablet stand-in listening on https://localhost:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    private KeyStore selfSignedKeyStore(char[] storePass) throws Exception {
        File store = File.createTempFile("tablet", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "tablet", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(storePass))
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, storePass);
        }
        return ks;
    }

    private void handle(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String head = readHead(in);
        String[] lines = head.split("\r\n");
        String[] requestLine = lines[0].split(" ");
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String method = requestLine[0];
        String target = requestLine[1];
        System.out.println(method + " " + target);

        String extraHeaders = "";
        String contentType = "text/xml";
        String answer;
        if (method.equals("GET") && target.startsWith("/cgi-bin/login.cgi?challenge_data=")) {
            String data = target.substring(target.indexOf('=') + 1).split("&")[0];
            if (failedAttempts < allowedFailures && data.equalsIgnoreCase(expectedAnswer())) {
                String session = hex(randomBytes(16));
                sessions.add(session);
                extraHeaders = "Set-Cookie: dtmauth=" + session + "; Path=/\r\n";
                answer = response("<Status>success</Status>");
            } else {
                if (failedAttempts < allowedFailures) {
                    failedAttempts++;
                }
                answer = response("<Status>denied</Status><retriesremaining>" + (allowedFailures - failedAttempts)
                        + "</retriesremaining><failedattempts>" + failedAttempts + "</failedattempts>");
            }
        } else if (method.equals("GET") && target.startsWith("/cgi-bin/login.cgi")) {
            challenge = hex(randomBytes(16));
            salt = randomBytes(8);
            answer = response("<Status>passwd_challenge</Status><challenge>" + challenge + "</challenge><algorithm>"
                    + ALGORITHM_SHA512 + "</algorithm><salt>" + hex(salt) + "</salt><icount>" + ITERATIONS
                    + "</icount>");
        } else if (method.equals("POST") && target.startsWith("/cgi-bin/appInstaller.cgi")) {
            contentType = "text/plain";
            answer = install(headers, body);
        } else {
            send(socket, "404 Not Found", "text/plain", "", "Error: not found\n");
            return;
        }
        send(socket, "200 OK", contentType, extraHeaders, answer);
    }

    private String install(Map<String, String> headers, byte[] body) throws IOException {
        Matcher cookie = Pattern.compile("dtmauth=([0-9A-F]+)").matcher(headers.getOrDefault("cookie", ""));
        if (!cookie.find() || !sessions.contains(cookie.group(1))) {
            return "Error: not logged in\n";
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
        if (!boundary.find()) {
            return "Error: not a multipart request\n";
        }
        // ISO-8859-1 maps each byte to one char, so the file part converts back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            String content = part.substring(end + 4);
            parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
        }
        for (String required : new String[] { "file", "package_id", "package_name" }) {
            if (!parts.containsKey(required)) {
                return "Error: no " + required + " in the request\n";
            }
        }
        String id = parts.get("package_id");
        File bar = new File(barDir, id.replaceAll("[^A-Za-z0-9._-]", "_") + ".bar");
        // The received bytes are only written to disk and never unpacked or run, and whatever
        // arrives in the file part, even nothing, is reported as installed; a real tablet installs
        // the application from the bar.
        Files.write(bar.toPath(), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("installed package_id=" + id + " package_name=" + parts.get("package_name") + " bar="
                + bar + " bytes=" + bar.length());
        return "Info: Installed " + parts.get("package_name") + " (" + id + ")\nresult::success\n";
    }

    /** The answer that a client knowing the password gives to the current challenge. */
    private String expectedAnswer() throws Exception {
        if (challenge == null) {
            return "";
        }
        byte[] hash = iteratedHash(password.getBytes(StandardCharsets.UTF_8));
        byte[] challenged = concat(challenge.getBytes(StandardCharsets.US_ASCII), hash);
        return hex(iteratedHash(challenged));
    }

    /** Round t hashes the round number (4 bytes, low byte first), the salt and the last round's hash. */
    private byte[] iteratedHash(byte[] data) throws Exception {
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        byte[] hash = data;
        for (int round = 0; round < ITERATIONS; round++) {
            byte[] counter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(round).array();
            hash = sha512.digest(concat(concat(counter, salt), hash));
        }
        return hash;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s;
            }
        }
        throw new IOException("connection closed before the request was read");
    }

    /** Headers and body go out in two writes, as a device on a network may send them. */
    private static void send(Socket socket, String status, String contentType, String extraHeaders, String body)
            throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + content.length + "\r\n" + extraHeaders + "Connection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        out.write(content);
        out.flush();
    }

    private static String response(String fields) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RIM_tablet_response>" + fields + "</RIM_tablet_response>";
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
