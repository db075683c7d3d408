// Stand-in for the school's web API: serves Api's answers over HTTP and HTTPS on 127.0.0.1.
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Start with {@link #start}; both servers listen on 127.0.0.1 only. The HTTPS port is a {@link TlsFront}
 * before an internal plain server (and the WebSocket relay). The HTTPS certificate is made
 * once per JVM by the JDK's keytool and is served as PEM at /school-server/cert.pem.
 */
public final class SchoolServer {
    public static final int HTTP_PORT = 18080;
    public static final int HTTPS_PORT = 18443;
    private static final String PASS = "school-server";
    private static SSLContext tls;
    private static String pem;

    private final HttpServer http;
    private final HttpServer https;
    private final TlsFront front;
    private final ExecutorService pool;
    private final Api api;
    private final java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();
    private WebSocketRelay ws;

    private SchoolServer(HttpServer http, HttpServer https, TlsFront front, Api api) {
        this.http = http;
        this.https = https;
        this.front = front;
        this.api = api;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Port 0 picks a free port; then the seed's "127.0.0.1:18080" and "127.0.0.1:18443" are
     * rewritten to the ports actually bound.
     */
    @SuppressWarnings("unchecked")
    public static SchoolServer start(int httpPort, int httpsPort, Path seedJson) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer h = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        HttpServer s = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        TlsFront front = new TlsFront(tls(), httpsPort, s.getAddress().getPort());
        Map<String, Object> data = seed(seedJson, h.getAddress().getPort(), front.port());
        // each part's rows: seed/<part>.json beside the seed, added to the seed's lists
        Path parts = seedJson.toAbsolutePath().getParent().resolve("seed");
        if (Files.isDirectory(parts)) {
            try (java.util.stream.Stream<Path> files = Files.list(parts)) {
                for (Path part : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                    for (Map.Entry<String, Object> e : seed(part, h.getAddress().getPort(), front.port()).entrySet()) {
                        Object have = data.get(e.getKey());
                        if (have instanceof List && e.getValue() instanceof List) ((List<Object>) have).addAll((List<Object>) e.getValue());
                        else data.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        Api api = new Api(data, pem);
        SchoolServer server = new SchoolServer(h, s, front, api);
        h.createContext("/", ex -> server.serve(ex, false));
        s.createContext("/", ex -> server.serve(ex, true));
        h.setExecutor(server.pool);
        s.setExecutor(server.pool);
        h.start();
        s.start();
        server.ws = new WebSocketRelay(0, new SchoolChat(api));
        front.start(server.ws);
        return server;
    }

    /**
     * A seed file's records, with the seed's ports rewritten to the bound ones and its dates made relative
     * to the day the stand-in starts: {{day:N:pattern}} is today plus N days in that pattern (a
     * DateTimeFormatter pattern; RRR is the year of the Republic), {{seyear}} and {{sesem}} the school year
     * and term of today (the year starts in August, the second term in February), {{semstart}} and
     * {{semend}} that term's first and last day (yyyyMMdd), {{preseyear}} and {{presesem}} the term before.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> seed(Path file, int httpPort, int httpsPort) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("127.0.0.1:" + HTTP_PORT, "127.0.0.1:" + httpPort)
                .replace("127.0.0.1:" + HTTPS_PORT, "127.0.0.1:" + httpsPort);
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        int month = now.getMonthValue();
        int seyear = (month >= 8 ? now.getYear() : now.getYear() - 1) - 1911;
        boolean first = month >= 8 || month == 1;
        text = text.replace("{{seyear}}", String.valueOf(seyear))
                .replace("{{sesem}}", first ? "1" : "2")
                .replace("{{semstart}}", first ? (seyear + 1911) + "0801" : (seyear + 1912) + "0201")
                .replace("{{semend}}", first ? (seyear + 1912) + "0131" : (seyear + 1912) + "0731")
                .replace("{{preseyear}}", String.valueOf(first ? seyear - 1 : seyear))
                .replace("{{presesem}}", first ? "2" : "1");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{day:([+-]?\\d+):([^}]*)\\}\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            java.time.LocalDateTime day = now.plusDays(Long.parseLong(m.group(1)));
            String pattern = m.group(2).replace("RRR", "'" + (day.getYear() - 1911) + "'");
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(
                    day.format(java.time.format.DateTimeFormatter.ofPattern(pattern))));
        }
        m.appendTail(out);
        return (Map<String, Object>) Json.parse(out.toString());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        front.stop();
        pool.shutdownNow();
        ws.stop();
    }

    public static void main(String[] args) throws Exception {
        int hp = args.length > 0 ? Integer.parseInt(args[0]) : HTTP_PORT;
        int sp = args.length > 1 ? Integer.parseInt(args[1]) : HTTPS_PORT;
        Path seed = Paths.get(args.length > 2 ? args[2] : "stubs/school-server/seed.json");
        SchoolServer server = start(hp, sp, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("school server stand-in: " + server.httpBase() + " " + server.httpsBase());
        new CountDownLatch(1).await();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return front.port();
    }

    public String httpBase() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    public String httpsBase() {
        return "https://127.0.0.1:" + httpsPort() + "/";
    }

    /** The WebSocket relay's base, ws://127.0.0.1:{port}/ (a free port). */
    public String wsBase() {
        return "ws://127.0.0.1:" + ws.port() + "/";
    }

    /** Cuts every open WebSocket connection, as a lost network would. */
    public void dropWebSockets() {
        ws.dropAll();
    }

    public String certPem() {
        return pem;
    }

    /** The live rows of a resource (changes show up in the server's answers). */
    public List<Map<String, Object>> rows(String resource) {
        return api.rows(resource);
    }

    /** The SMS code last made for a phone, or null. */
    public String lastSmsCode(String phone) {
        return api.lastSmsCode(phone);
    }

    /** Every access token issued so far stops working; refresh tokens still do. */
    public void expireAccessTokens() {
        api.expireAccessTokens();
    }

    /** Keeps the sessions of the stand-in this one was restarted from, as a server keeps them over a restart. */
    public SchoolServer keepSessions(SchoolServer before) {
        api.keepSessions(before.api);
        return this;
    }

    /** The bytes of an uploaded file, or null. */
    public byte[] file(String uuid) {
        return api.file(uuid);
    }

    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        Object[] made = selfSigned("school", "CN=127.0.0.1", "SAN=ip:127.0.0.1,dns:localhost");
        pem = (String) made[1];
        tls = (SSLContext) made[0];
        return tls;
    }

    /** A fresh key and self-signed certificate for these names (keytool): its TLS context and the certificate's PEM. */
    static Object[] selfSigned(String alias, String dname, String san) throws IOException {
        Path dir = Files.createTempDirectory("school-server");
        Path ks = dir.resolve(alias + ".p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        try {
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", dname,
                    "-ext", san, "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASS.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(store.getCertificate(alias).getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
            return new Object[] {ctx, pem};
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(ks);
            Files.deleteIfExists(dir);
        }
    }

    /** How many requests are being answered now (received, their reply not yet sent). */
    public int openExchanges() {
        return open.get();
    }

    private void serve(HttpExchange ex, boolean secure) {
        open.incrementAndGet();
        try {
            answer(ex, secure);
        } finally {
            open.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex, boolean secure) {
        Api.Reply rep;
        try {
            rep = api.answer(read(ex, secure));
        } catch (Exception e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("status", "fail");
            err.put("message", "0x1500: " + e);
            rep = Api.json(500, err);
        }
        try {
            if (rep.type != null) ex.getResponseHeaders().set("Content-Type", rep.type);
            if (rep.location != null) ex.getResponseHeaders().set("Location", rep.location);
            if (rep.disposition != null) ex.getResponseHeaders().set("Content-Disposition", rep.disposition);
            ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(rep.body);
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Api.Req read(HttpExchange ex, boolean secure) throws IOException {
        Api.Req r = new Api.Req();
        r.method = ex.getRequestMethod().toUpperCase();
        // a target starting "//" (a base ending in "/" and "/oauth_download/...") is all path, though a URI takes its first part for a host
        java.net.URI u = ex.getRequestURI();
        String raw = u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() + u.getRawPath() : u.getRawPath();
        r.path = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8)
                .replaceAll("/+", "/").replaceAll("^/|/$", "");
        r.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        r.base = (secure ? "https" : "http") + "://" + host + "/";
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.bearer = auth.substring(7).trim();
        r.para.putAll(form(r.rawQuery));
        Object params = r.para.get("params");
        if (params instanceof String) {
            try {
                Object o = Json.parse(new String(Base64.getUrlDecoder().decode(((String) params).trim()), StandardCharsets.UTF_8));
                if (o instanceof Map) r.para.putAll((Map<String, Object>) o);
            } catch (RuntimeException ignored) {
                // not an encoded object: kept as the plain value
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (ct.startsWith("multipart/")) {
            r.multipart = true;
            multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (ct.contains("x-www-form-urlencoded") || !(text.startsWith("{") || text.startsWith("["))) {
                r.para.putAll(form(text));
            } else {
                envelope(r, Json.parse(text));
            }
        }
        return r;
    }

    /** {"type":"request",...,"para":{...}} gives its para; a bare object is the params itself. */
    @SuppressWarnings("unchecked")
    private static void envelope(Api.Req r, Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (m.containsKey("para") && (m.containsKey("type") || m.containsKey("name"))) {
                if (m.get("para") instanceof Map) r.para.putAll((Map<String, Object>) m.get("para"));
            } else {
                r.para.putAll(m);
            }
        } else if (o instanceof List) {
            r.para.put("list", o);
        }
    }

    private static Map<String, Object> form(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Part "json" carries the request envelope, a part with a filename is the file. */
    private static void multipart(Api.Req r, byte[] body, String contentType) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2 >= headEnd + 4 ? next - 2 : next;
            byte[] content = new byte[end - headEnd - 4];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = header(head, "name");
            String filename = header(head, "filename");
            if (filename != null) {
                r.fileName = filename;
                r.fileBytes = content;
                String type = head.replaceAll("(?is).*content-type:\\s*([^\\r\\n]+).*", "$1");
                r.fileType = type.equals(head) ? "application/octet-stream" : type.trim();
            } else if ("json".equals(name)) {
                envelope(r, Json.parse(new String(content, StandardCharsets.UTF_8).trim()));
            } else if (name != null) {
                r.para.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String header(String head, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + attr + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
