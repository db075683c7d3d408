// Stand-in for the school-chat server's side of a room's WebSocket (ai, chat and read commands).
package schoolserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A connection to {@link #PATH}?ticket=… is the member and room of its ws-ticket row. Commands come as
 * {"command":c,"content":{...}}; answers go as {"command":c,"success":true,"msg_uuid","member_uuid","msg_content":{...}}.
 */
final class SchoolChat {
    static final String PATH = "/b/school-chat/websocket/chat";
    private static final Map<Api, SchoolChat> CHATS = new java.util.WeakHashMap<>();
    private final Api api;
    private List<WebSocketRelay.Client> clients;

    SchoolChat(Api api) {
        this.api = api;
        synchronized (CHATS) {
            CHATS.put(api, this);
        }
    }

    /** The chat of this stand-in's records (one a stand-in), null before its socket is up. */
    static SchoolChat of(Api api) {
        synchronized (CHATS) {
            return CHATS.get(api);
        }
    }

    /** The relay's connections, handed over when it starts. */
    void attach(List<WebSocketRelay.Client> all) {
        this.clients = all;
    }

    /**
     * A message (content: content, message_type, parent_rply_uuid, file_uuid) of the member, sent now in the
     * room: stored with the room's messages and sent to the room's connections. Answers the message's uuid.
     */
    String post(String chat, String member, Map<String, Object> content, List<WebSocketRelay.Client> all) {
        String uuid = UUID.randomUUID().toString();
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("chatUuid", chat);
        row.put("messageUuid", uuid);
        row.put("memberUuid", member);
        row.put("senderName", senderName(row));
        row.put("content", Json.text(content.get("content")));
        row.put("messageType", Json.text(content.get("message_type")));
        row.put("parentRplyUuid", Json.text(content.get("parent_rply_uuid")));
        row.put("sendTime", time);
        if ("1".equals(Json.text(content.get("is_sensitive")))) row.put("isSensitive", "1");
        // an attachment (file_uuid: the file uploaded under its token) is served back by that uuid
        String file = Json.text(content.get("file_uuid"));
        if (!file.isEmpty()) row.put("attachment", Map.of("downloadToken", file, "fileName", fileName(file), "fileUploadTime", time));
        synchronized (api) {
            api.rows("message/list").add(row);
        }
        for (WebSocketRelay.Client c : inRoom(chat, all == null ? List.of() : all)) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("message_uuid", uuid);
            msg.put("member_uuid", member);
            msg.put("send_time", time);
            msg.put("content", row.get("content"));
            if (row.containsKey("attachment")) msg.put("attachment", row.get("attachment"));
            msg.put("parent_rply_uuid", row.get("parentRplyUuid"));
            msg.put("read_count", 0L);
            msg.put("display_type", member.equals(Json.text(ticket(c).get("memberUuid"))) ? "senderMessage" : "receiverMessage");
            send(c, answer("chat", uuid, member, msg), all);
        }
        return uuid;
    }

    /** The relay's connections (all of them) when it is up. */
    List<WebSocketRelay.Client> clients() {
        return clients;
    }

    /** A connection on the chat's path with a stored ticket talks to the chat; others are only relayed. */
    boolean handles(WebSocketRelay.Client c) {
        return c.path.equals(PATH) && !ticket(c).isEmpty();
    }

    @SuppressWarnings("unchecked")
    void onText(WebSocketRelay.Client me, String text, List<WebSocketRelay.Client> clients) throws IOException {
        Object o = Json.parse(text);
        Map<String, Object> cmd = o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
        Map<String, Object> content = cmd.get("content") instanceof Map ? (Map<String, Object>) cmd.get("content") : new LinkedHashMap<>();
        String command = Json.text(cmd.get("command"));
        Map<String, Object> ticket = ticket(me);
        String member = Json.text(ticket.get("memberUuid"));
        switch (command) {
            case "ai":
                // the AI service's stand-in (AiService): flagged by stored words, rewrites without them
                me.send(1, answer("ai", "", member, AiService.toneCheck(api, Json.text(content.get("user_text")))));
                break;
            case "chat":
                post(Json.text(ticket.get("chatUuid")), member, content, clients);
                break;
            case "read":
                String read = Json.text(content.get("last_read_uuid"));
                // the member's read mark: the rooms list counts the messages after it as unread
                synchronized (api) {
                    for (Map<String, Object> m : api.rows("member/by-room")) {
                        if (member.equals(Json.text(m.get("memberUuid"))) && Json.text(ticket.get("chatUuid")).equals(Json.text(m.get("chatUuid")))) m.put("last_read_uuid", read);
                    }
                }
                for (WebSocketRelay.Client c : inRoom(me, clients)) {
                    if (c != me) send(c, answer("read", read, member, Map.of("message_uuid", read, "member_uuid", member)), clients);
                }
                break;
            default:
                break;
        }
    }

    /** The ws-ticket row named by the connection's ticket (an empty map when none is). */
    private Map<String, Object> ticket(WebSocketRelay.Client c) {
        for (String kv : c.query.split("&")) {
            if (!kv.startsWith("ticket=")) continue;
            String t = URLDecoder.decode(kv.substring(7), StandardCharsets.UTF_8);
            synchronized (api) {
                for (Map<String, Object> row : api.rows("ws-ticket")) {
                    if (t.equals(Json.text(row.get("ticket")))) return row;
                }
            }
        }
        return new LinkedHashMap<>();
    }

    private List<WebSocketRelay.Client> inRoom(WebSocketRelay.Client me, List<WebSocketRelay.Client> clients) {
        return inRoom(Json.text(ticket(me).get("chatUuid")), clients);
    }

    /** The chat's connections of this room. */
    private List<WebSocketRelay.Client> inRoom(String room, List<WebSocketRelay.Client> clients) {
        List<WebSocketRelay.Client> out = new java.util.ArrayList<>();
        for (WebSocketRelay.Client c : clients) {
            if (c.path.equals(PATH) && room.equals(Json.text(ticket(c).get("chatUuid")))) out.add(c);
        }
        return out;
    }

    /** The name the file was sent with under its attachment token (AppChatRules.TOKENS). */
    private String fileName(String token) {
        synchronized (api) {
            for (Map<String, Object> t : api.rows(AppChatRules.TOKENS)) {
                if (token.equals(Json.text(t.get("token")))) return Json.text(t.get("fileName"));
            }
        }
        return "";
    }

    private String senderName(Map<String, Object> message) {
        synchronized (api) {
            for (Map<String, Object> m : api.rows("member/by-room")) {
                if (message.get("chatUuid").equals(Json.text(m.get("chatUuid"))) && message.get("memberUuid").equals(Json.text(m.get("memberUuid")))) {
                    return Json.text(m.get("displayName"));
                }
            }
        }
        return "";
    }

    private static byte[] answer(String command, String msgUuid, String member, Map<String, Object> content) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("command", command);
        a.put("success", true);
        a.put("msg_uuid", msgUuid);
        a.put("member_uuid", member);
        a.put("msg_content", content);
        return Json.write(a).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(WebSocketRelay.Client c, byte[] text, List<WebSocketRelay.Client> clients) {
        try {
            c.send(1, text);
        } catch (IOException e) {
            clients.remove(c);
        }
    }
}
