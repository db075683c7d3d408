// Stand-in for the education-practice platform's public HTTPS hosts (portal.example, staging.portal.example,
// api.example) and the operation guide's (www.campus-portal.example): they are the school server stand-in under
// those names. The run maps the names to 127.0.0.1
// (stubs/school-server/hosts, read through -Djdk.net.hosts.file); this front takes their HTTPS port (443)
// with a certificate for those names and hands each request on to the stand-in.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLContext;

public final class PlatformFront {
    public static final int PORT = 443;
    private static final List<String> PASSED_ON = List.of("Content-Type", "Authorization", "Cookie");
    private static final List<String> PASSED_BACK = List.of("Content-Type", "Location", "Content-Disposition", "Set-Cookie");
    private static PlatformFront running;

    private final HttpsServer server;
    private final String pem;
    private volatile SchoolServer school;

    private PlatformFront(HttpsServer server, String pem) {
        this.server = server;
        this.pem = pem;
    }

    /** The front, started once; its requests go to this stand-in (the one of the current test). */
    public static synchronized PlatformFront start(SchoolServer school) throws IOException {
        if (running == null) {
            // a front started in another Robolectric sandbox (another copy of this class) holds the port
            Object other = System.getProperties().get("schoolserver.PlatformFront.stop");
            try {
                if (other instanceof AutoCloseable) ((AutoCloseable) other).close();
            } catch (Exception e) {
                throw new IOException(e);
            }
            Object[] tls = tls();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator((SSLContext) tls[0]));
            PlatformFront front = new PlatformFront(s, (String) tls[1]);
            s.createContext("/", front::pass);
            s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            s.start();
            running = front;
            System.getProperties().put("schoolserver.PlatformFront.stop", (AutoCloseable) () -> {
                synchronized (PlatformFront.class) {
                    if (running != null) running.server.stop(0);
                    running = null;
                }
            });
        }
        running.school = school;
        return running;
    }

    /** The front's certificate (PEM), for the names it serves. */
    public String certPem() {
        return pem;
    }

    private void pass(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body;
            int status;
            if (path.equals("/school-server/cert.pem")) {
                status = 200;
                body = pem.getBytes(StandardCharsets.US_ASCII);
                ex.getResponseHeaders().set("Content-Type", "application/x-pem-file");
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(school.httpBase() + path.substring(1)
                        + (query == null ? "" : "?" + query)).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(ex.getRequestMethod());
                for (String h : PASSED_ON) {
                    String v = ex.getRequestHeaders().getFirst(h);
                    if (v != null) c.setRequestProperty(h, v);
                }
                byte[] sent = ex.getRequestBody().readAllBytes();
                if (sent.length > 0) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(sent);
                    }
                }
                status = c.getResponseCode();
                try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                }
                for (String h : PASSED_BACK) {
                    String v = c.getHeaderField(h);
                    if (v != null) ex.getResponseHeaders().set(h, v);
                }
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** A key and certificate for the platform's names, made as the stand-in makes its own. */
    private static Object[] tls() throws IOException {
        return SchoolServer.selfSigned("front", "CN=portal.example",
                "SAN=dns:portal.example,dns:staging.portal.example,dns:api.example,dns:www.campus-portal.example");
    }
}
