// Stand-in for the school's WebSocket endpoints: a plain RFC 6455 relay on 127.0.0.1 (frames go to the other clients on the same path).
package schoolserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ws://127.0.0.1:{port}/any/path: text and binary frames a client sends reach every other client on that path;
 * text frames from a school-chat connection with a stored ticket are commands to {@link SchoolChat}.
 */
final class WebSocketRelay {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    static final class Client {
        final Socket socket;
        final String path;
        final String query;

        Client(Socket socket, String path, String query) {
            this.socket = socket;
            this.path = path;
            this.query = query;
        }

        synchronized void send(int opcode, byte[] payload) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >>> 8);
                out.write(payload.length);
            } else {
                out.write(127);
                for (int i = 7; i >= 0; i--) out.write(i >= 4 ? 0 : payload.length >>> (8 * i));
            }
            out.write(payload);
            out.flush();
        }
    }

    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final SchoolChat chat;

    WebSocketRelay(int port, SchoolChat chat) throws IOException {
        this.chat = chat;
        chat.attach(clients);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::acceptLoop, "school-server-ws");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        dropAll();
    }

    /** Cuts every open connection without a close frame, as a lost network would. */
    void dropAll() {
        for (Client c : clients) {
            try {
                c.socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        clients.clear();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> {
                    try {
                        serve(s, s.getInputStream());
                    } catch (IOException e) {
                        // the client went away
                    }
                }, "school-server-ws-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Serves one connection whose bytes (from its request line on) come from raw. */
    void serve(Socket s, InputStream raw) {
        Client me = null;
        try {
            DataInputStream in = new DataInputStream(raw);
            String path = null;
            String query = "";
            String key = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                if (path == null) {
                    String[] parts = line.split(" ");
                    path = parts.length > 1 ? parts[1].replaceAll("\\?.*", "") : "/";
                    query = parts.length > 1 && parts[1].contains("?") ? parts[1].substring(parts[1].indexOf('?') + 1) : "";
                } else if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) {
                    key = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.close();
                return;
            }
            // the client is on the path before it hears the upgrade, so a frame sent to the path once it is open reaches it
            // (a frame relayed meanwhile waits for the upgrade, as Client.send holds the same lock)
            me = new Client(s, path, query);
            synchronized (me) {
                clients.add(me);
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            // Only opcodes 1, 2, 8 and 9 get a reply or are relayed, so continuation frames
            // (opcode 0) and pongs are dropped, and a frame without the mask bit is XORed with
            // zeros and accepted; RFC 6455 requires a server to close the connection on an
            // unmasked client frame and defines how fragmented messages are reassembled.
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                if (opcode == 8) {
                    me.send(8, payload);
                    break;
                } else if (opcode == 9) {
                    me.send(10, payload);
                } else if (opcode == 1 && chat.handles(me)) {
                    chat.onText(me, new String(payload, StandardCharsets.UTF_8), clients);
                } else if (opcode == 1 || opcode == 2) {
                    for (Client c : new ArrayList<>(clients)) {
                        if (c != me && c.path.equals(me.path)) {
                            try {
                                c.send(opcode, payload);
                            } catch (IOException e) {
                                clients.remove(c);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (me != null) clients.remove(me);
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') return line.toString(StandardCharsets.ISO_8859_1).replaceAll("\r$", "");
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String accept(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.getEncoder().encodeToString(sha1.digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
