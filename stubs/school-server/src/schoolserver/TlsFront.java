// Stand-in's HTTPS port: TLS in front of the internal plain API server, with WebSocket upgrades handed to the relay.
package schoolserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** https://127.0.0.1:{port}/: each connection is piped to the internal server, or to the relay when it asks to upgrade to a WebSocket. */
final class TlsFront {
    private final SSLContext tls;
    private final ServerSocketChannel server;
    private final Selector selector;
    private final int backendPort;

    TlsFront(SSLContext tls, int port, int backendPort) throws IOException {
        this.tls = tls;
        this.server = ServerSocketChannel.open();
        this.server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        this.server.configureBlocking(false);
        this.selector = Selector.open();
        this.server.register(selector, SelectionKey.OP_ACCEPT);
        this.backendPort = backendPort;
    }

    int port() {
        return server.socket().getLocalPort();
    }

    /**
     * A plain channel accepts (with a selector, as the JDK's HttpServer does) and TLS is layered on each
     * connection: the server socket of the tests' TLS provider could keep the port after it was closed.
     */
    void start(WebSocketRelay ws) {
        daemon(() -> {
            try {
                while (selector.isOpen()) {
                    selector.select();
                    selector.selectedKeys().clear();
                    for (SocketChannel c = server.accept(); c != null; c = server.accept()) {
                        SocketChannel accepted = c;
                        daemon(() -> serve(accepted, ws), "school-server-tls-client");
                    }
                }
            } catch (IOException | java.nio.channels.ClosedSelectorException e) {
                // stopped
            }
        }, "school-server-tls");
    }

    void stop() {
        try {
            selector.close();
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void serve(SocketChannel ch, WebSocketRelay ws) {
        try {
            ch.configureBlocking(true);
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(ch.socket(), "127.0.0.1", ch.socket().getPort(), true);
            s.setUseClientMode(false);
            serve(s, ws);
        } catch (IOException e) {
            close(ch.socket());
        }
    }

    private void serve(Socket s, WebSocketRelay ws) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // the request head, up to its blank line
            int last = 0;
            for (int c = in.read(); c != -1; c = in.read()) {
                head.write(c);
                last = last << 8 | c;
                if (last == 0x0d0a0d0a) break;
            }
            byte[] bytes = head.toByteArray();
            if (new String(bytes, StandardCharsets.ISO_8859_1).matches("(?is).*\r\nupgrade:\\s*websocket\\s*\r\n.*")) {
                ws.serve(s, new SequenceInputStream(new ByteArrayInputStream(bytes), in));
                return;
            }
            try (Socket b = new Socket(InetAddress.getByName("127.0.0.1"), backendPort)) {
                b.getOutputStream().write(bytes);
                daemon(() -> pipe(in, b, s), "school-server-tls-pipe");
                pipe(b.getInputStream(), s, b);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close(s);
        }
    }

    /** Copies from until it ends, then closes both sockets. */
    private static void pipe(InputStream from, Socket to, Socket other) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n = from.read(buf); n != -1; n = from.read(buf)) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side went away
        } finally {
            close(to);
            close(other);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
