// Stand-in for the school's web API: the school chat's own rules (conflict statistics and counts, message search, off-duty replies, room tickets and whose messages are the caller's, attachment tokens, the conflict right and the rights given by school or account in the program list, the AI assistant's voices).
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The school chat's calls whose generic answer falls short. Messages are message/list; a conflict is a
 * message flagged isSensitive, resolved when its sensitiveStatus is "1"; the school's rooms are those of room/list
 * of its classes (schoolRooms). Counts are counted at read time.
 */
@SuppressWarnings("unchecked")
final class AppChatRules implements Rules {
    private static final String MESSAGES = "message/list";
    /** The attachment tokens issued (token, account; fileName once the file is sent). */
    static final String TOKENS = "message/attachment-token";
    private static final String CONFLICT = "app-school-chat-conflict";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        if (r.multipart && p.contains("open/file/u/")) {
            // a room's attachment sent under a token the chat issued: the token keeps the file's name
            for (Object o : api.select(TOKENS, Api.map("token", Api.last(p)))) ((Map<String, Object>) o).put("fileName", r.fileName);
            return null;
        }
        if (p.equals("web-app_program/rest/service/program")) return programs(api, r, t);
        if (t == null) return null;
        if (p.equals("web-clm2/service/oauth_data/hmbook_chat/select") && "searchChat".equals(Api.str(r.para.get("method")))) return search(api, r.para);
        // the AI assistant's voices (its settings): a plain list, as the settings screen reads it
        if (p.equals("web-ai-robot/res/ai_robot/get_voice_list")) return Api.json(200, api.select("ai_robot/voice", Api.map()));
        if (!p.startsWith("b/school-chat/")) return null;
        if (p.endsWith("/conflict/stats")) return stats(api, r.para, t);
        if (p.endsWith("/room/r/by-school")) return rooms(api, r, t);
        if (p.endsWith("/message/w/sensitive-status/batch")) return sensitiveStatus(api, r.para);
        if (p.endsWith("/message/r/attachment-token")) {
            return Api.json(200, Api.map("upload_token", api.insert(TOKENS, Api.map("token", UUID.randomUUID().toString(), "account", t.account)).get("token")));
        }
        if (p.endsWith("/message/r/list")) return messageList(api, r, t);
        if (p.endsWith("/room/r/list")) return myRooms(api, r, t);
        if (p.endsWith("/room/r/broadcast-list")) return broadcastRooms(api, r, t);
        if (p.endsWith("/room/r/my-classes")) return myClasses(api, r, t);
        if (p.endsWith("/room/w/provision-system")) return provision(api, Api.str(r.para.get("clsno")), Api.str(r.para.get("subno")), t);
        if (p.endsWith("/message/w/broadcast")) return broadcast(api, r.para, t);
        if (p.endsWith("/message/r/conflict-report")) return report(api, Api.str(r.para.get("chatUuid")), r.para.get("days"));
        if (p.endsWith("/ws-ticket/issue")) return ticket(api, Api.str(r.para.get("chatUuid")), t);
        if (p.endsWith("/off-duty/w/upsert")) return saveOffDuty(api, r.para, t);
        if (p.endsWith("/off-duty/r/self")) {
            List<Object> mine = api.select("off-duty", Api.map("account", t.account));
            return Api.json(200, Api.map("content", mine, "totalElements", (long) mine.size()));
        }
        return null;
    }

    private static boolean conflict(Map<?, ?> m) {
        return Api.truthy(m.get("isSensitive")) && !Api.truthy(m.get("isRecalled"));
    }

    /** The messages of a room (chatUuid) sent within the days sdate..edate (yyyyMMdd; an empty end is open). */
    private static List<Map<String, Object>> messages(Api api, String chat, String from, String to) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : api.select(MESSAGES, Api.map("chatUuid", chat))) {
            Map<String, Object> m = (Map<String, Object>) o;
            String day = Api.str(m.get("sendTime"));
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) out.add(m);
        }
        return out;
    }

    /**
     * Conflict statistics over sdate..edate: the caller's school's rooms (those of grade, those of clsno) counted
     * by grade, by class when a grade is asked, by room when a class is: messages, conflicts, resolved ones.
     */
    private static Api.Reply stats(Api api, Map<String, Object> p, Api.Token t) {
        String from = Api.str(p.get("sdate"));
        String to = Api.str(p.get("edate"));
        String grade = Api.str(p.get("grade"));
        String clsno = Api.str(p.get("clsno"));
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        long chats = 0;
        long conflicts = 0;
        long resolved = 0;
        for (Map<String, Object> room : schoolRooms(api, api.role(t).get("schno"), grade, clsno)) {
            String key = !clsno.isEmpty() ? Api.str(room.get("chatUuid")) : !grade.isEmpty() ? Api.str(room.get("clsno")) : Api.str(room.get("grade"));
            Map<String, Object> row = groups.computeIfAbsent(key, k -> group(api, room, grade, clsno));
            for (Map<String, Object> m : messages(api, Api.str(room.get("chatUuid")), from, to)) {
                boolean c = conflict(m);
                boolean done = c && "1".equals(Api.str(m.get("sensitiveStatus")));
                row.put("chatCount", ((Long) row.get("chatCount")) + 1);
                if (c) row.put("conflictCount", ((Long) row.get("conflictCount")) + 1);
                if (done) row.put("resolveCount", ((Long) row.get("resolveCount")) + 1);
                chats++;
                conflicts += c ? 1 : 0;
                resolved += done ? 1 : 0;
            }
        }
        return Api.json(200, Api.map("totalChatCount", chats, "totalConflictCount", conflicts, "totalResolveCount", resolved,
                "rows", new ArrayList<>(groups.values())));
    }

    private static Map<String, Object> group(Api api, Map<String, Object> room, String grade, String clsno) {
        Map<String, Object> row = Api.map("grade", room.get("grade"), "chatCount", 0L, "conflictCount", 0L, "resolveCount", 0L);
        if (!grade.isEmpty() || !clsno.isEmpty()) {
            row.put("clsno", room.get("clsno"));
            row.put("className", room.get("className"));
            row.put("teaName", room.get("teaName"));
        }
        if (!clsno.isEmpty()) {
            row.put("chatUuid", room.get("chatUuid"));
            // the room's student (room/list's stdUuid: the student's uuid) with the seat
            for (Object o : api.select("room/list", Api.map("chatUuid", Api.str(room.get("chatUuid"))))) {
                String std = Api.str(((Map<?, ?>) o).get("stdUuid"));
                for (Object s : api.select("student", Api.map("uuid", std))) {
                    if (std.isEmpty() || !std.equals(Api.str(((Map<?, ?>) s).get("uuid")))) continue;
                    row.put("stdName", ((Map<?, ?>) s).get("stdname"));
                    row.put("seatNo", ((Map<?, ?>) s).get("seatno"));
                }
                row.put("subName", ((Map<?, ?>) o).get("subName"));
            }
        }
        return row;
    }

    /**
     * A school's rooms: those of room/list whose student (stdUuid) is the school's and whose clsno is a class of the
     * school (bascls), each with its class's grade, name and tutor (staff of its teaid); grade and clsno ("" for all) filter them.
     */
    private static List<Map<String, Object>> schoolRooms(Api api, Object schno, String grade, String clsno) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> room : api.rows("room/list")) {
            String std = Api.str(room.get("stdUuid"));
            if (std.isEmpty() || api.select("student", Api.map("uuid", std, "schno", schno)).isEmpty()) continue;
            for (Object o : api.select("bascls", Api.map("schno", schno, "classid", Api.str(room.get("clsno"))))) {
                Map<String, Object> c = (Map<String, Object>) o;
                String tutor = "";
                for (Object s : api.select("staff", Api.map("schno", schno, "teaid", c.get("teaid")))) if (Api.present(c.get("teaid"))) tutor = Api.str(((Map<?, ?>) s).get("name"));
                Map<String, Object> row = Api.map("schno", schno, "clsno", c.get("classid"), "grade", StdbasicmgtRules.grade(c), "className", c.get("classname"), "teaName", tutor,
                        "chatUuid", room.get("chatUuid"), "chatName", room.get("chatName"), "roomType", room.get("roomType"));
                if (Api.str(room.get("clsno")).equals(Api.str(c.get("classid"))) && Api.matches(row, Api.map("grade", grade, "clsno", clsno))) out.add(row);
                break;
            }
        }
        return out;
    }

    /** The caller's school's rooms (of the grade or class asked), each with its open conflicts (flagged, not resolved) counted now. */
    private static Api.Reply rooms(Api api, Api.Req r, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> room : schoolRooms(api, api.role(t).get("schno"), Api.str(r.para.get("grade")), Api.str(r.para.get("clsno")))) {
            long open = 0;
            for (Map<String, Object> m : messages(api, Api.str(room.get("chatUuid")), "", "")) {
                if (conflict(m) && !"1".equals(Api.str(m.get("sensitiveStatus")))) open++;
            }
            room.put("conflictCount", open);
            out.add(room);
        }
        if (Api.present(r.para.get("page")) || Api.present(r.para.get("size"))) {
            return Api.json(200, Api.map("content", out, "totalElements", (long) out.size()));
        }
        return Api.json(200, out);
    }

    /** Flagged messages of a room (messageUuids) marked resolved ("1") or misjudged: the reply counts those changed. */
    private static Api.Reply sensitiveStatus(Api api, Map<String, Object> p) {
        List<String> uuids = Api.texts(p.get("messageUuids"));
        long applied = 0;
        for (Object o : api.select(MESSAGES, Api.map("chatUuid", Api.str(p.get("chatUuid"))))) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (!uuids.contains(Api.str(m.get("messageUuid")))) continue;
            m.put("sensitiveStatus", Api.str(p.get("sensitiveStatus")));
            applied++;
        }
        return Api.json(200, Api.map("applied", applied, "code", "200"));
    }

    /**
     * The program list's method_list also holds the conflict right (app-school-chat-conflict) when the
     * caller's role has it in its prog_auth. The caller is named in the encrypted args (identity, posid),
     * read with the key the school shares with the app (app_secret). A method_list row that names a school
     * (schno) or an account is the right of that school or account alone.
     */
    private static Api.Reply programs(Api api, Api.Req r, Api.Token t) {
        Api.Reply reply = api.generic(r, t);
        Map<String, Object> who = decrypt(api, Api.str(r.para.get("args")));
        boolean granted = false;
        String account = "";
        for (Map<String, Object> acc : api.rows("account")) {
            if (!Api.present(who.get("identity")) || !Api.str(who.get("identity")).equals(Api.str(acc.get("identity")))) continue;
            account = Api.str(acc.get("account"));
            for (Object o : acc.get("roles") instanceof List ? (List<?>) acc.get("roles") : List.of()) {
                Map<?, ?> role = (Map<?, ?>) o;
                boolean same = Api.str(role.get("role")).equals(Api.str(r.para.get("role"))) && Api.str(role.get("schno")).equals(Api.str(r.para.get("schno")))
                        && Api.str(role.get("posid")).equals(Api.str(who.get("posid")));
                granted |= same && role.get("prog_auth") instanceof Map && Api.present(((Map<?, ?>) role.get("prog_auth")).get(CONFLICT));
            }
        }
        if (reply.status != 200) return reply;
        Map<String, Object> body = (Map<String, Object>) Json.parse(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Object> result = (Map<String, Object>) body.get("result");
        Map<String, Object> extra = result.get("extra") instanceof Map ? (Map<String, Object>) result.get("extra") : new LinkedHashMap<>();
        List<Object> methods = extra.get("method_list") instanceof List ? (List<Object>) extra.get("method_list") : new ArrayList<>();
        String schno = Api.str(r.para.get("schno")), caller = account;
        methods.removeIf(m -> m instanceof Map && (Api.present(((Map<?, ?>) m).get("schno")) && !schno.equals(Api.str(((Map<?, ?>) m).get("schno")))
                || Api.present(((Map<?, ?>) m).get("account")) && !caller.equals(Api.str(((Map<?, ?>) m).get("account")))));
        if (granted) methods.add(Api.map("program_name_en", CONFLICT, "sch", "1", "par", "0", "std", "0"));
        extra.put("method_list", methods);
        result.put("extra", extra);
        return Api.json(200, body);
    }

    /** The app's AES args, with the key the school shares with the app (app_secret); nothing when unreadable. */
    private static Map<String, Object> decrypt(Api api, String args) {
        if (args.isEmpty() || api.rows("app_secret").isEmpty()) return new LinkedHashMap<>();
        Map<String, Object> secret = api.rows("app_secret").get(0);
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(Api.str(secret.get("enc_key")).getBytes(java.nio.charset.StandardCharsets.UTF_8), "AES"),
                    new javax.crypto.spec.IvParameterSpec(Api.str(secret.get("enc_iv")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            Object v = Json.parse(new String(cipher.doFinal(java.util.Base64.getDecoder().decode(args)), java.nio.charset.StandardCharsets.UTF_8));
            return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /**
     * A room's messages as the generic read answers them, each marked as the caller's own (senderMessage) or another's,
     * and read by the other members (not its sender) whose read mark (last_read_uuid) is at or after it.
     */
    private static Api.Reply messageList(Api api, Api.Req r, Api.Token t) {
        Api.Reply reply = api.generic(r, t);
        if (reply.status != 200) return reply;
        String chat = Api.str(r.para.get("chatUuid"));
        String member = member(api, chat, t);
        List<String> order = new ArrayList<>();
        List<Map<String, Object>> all = messages(api, chat, "", "");
        all.sort((a, b) -> Api.str(a.get("sendTime")).compareTo(Api.str(b.get("sendTime"))));
        for (Map<String, Object> m : all) order.add(Api.str(m.get("messageUuid")));
        Object body = Json.parse(new String(reply.body, java.nio.charset.StandardCharsets.UTF_8));
        Object rows = body instanceof Map ? ((Map<?, ?>) body).get("content") : body;
        for (Object o : rows instanceof List ? (List<?>) rows : List.of()) {
            Map<String, Object> m = (Map<String, Object>) o;
            m.put("displayType", !member.isEmpty() && member.equals(Api.str(m.get("memberUuid"))) ? "senderMessage" : "receiverMessage");
            long read = 0;
            int at = order.indexOf(Api.str(m.get("messageUuid")));
            for (Object k : api.select("member/by-room", Api.map("chatUuid", Api.str(m.get("chatUuid"))))) {
                Map<?, ?> other = (Map<?, ?>) k;
                if (at >= 0 && !Api.str(other.get("memberUuid")).equals(Api.str(m.get("memberUuid"))) && order.indexOf(Api.str(other.get("last_read_uuid"))) >= at) read++;
            }
            m.put("readCount", read);
        }
        return Api.json(200, body);
    }

    /** The caller's member of a room ("" when the caller is none of its members). */
    private static String member(Api api, String chat, Api.Token t) {
        String identity = Api.str(api.account(t.account).get("identity"));
        for (Object o : api.select("member/by-room", Api.map("chatUuid", chat))) {
            if (!chat.isEmpty() && identity.equals(Api.str(((Map<?, ?>) o).get("user_idno")))) return Api.str(((Map<?, ?>) o).get("memberUuid"));
        }
        return "";
    }

    /** A room's WebSocket ticket for the caller: the caller's member of the room (none for a manager who only reads). */
    private static Api.Reply ticket(Api api, String chat, Api.Token t) {
        if (chat.isEmpty()) throw new Api.Fail(400, "0x1400: 未指定聊天室");
        return Api.json(200, api.insert("ws-ticket", Api.map("chatUuid", chat, "ticket", UUID.randomUUID().toString(), "memberUuid", member(api, chat, t))));
    }

    /** The caller's off-duty reply: one row an account, saved over. */
    private static Api.Reply saveOffDuty(Api api, Map<String, Object> p, Api.Token t) {
        Map<String, Object> row = null;
        for (Object o : api.select("off-duty", Api.map("account", t.account))) row = (Map<String, Object>) o;
        if (row == null) row = api.insert("off-duty", Api.map("account", t.account));
        for (String k : List.of("enabled", "startTime", "endTime", "content")) {
            if (p.containsKey(k)) row.put(k, p.get(k));
        }
        Map<String, Object> reply = new LinkedHashMap<>(row);
        reply.put("code", "200");
        return Api.json(200, reply);
    }

    /** The old contact-book search of a room (chat_id): its messages since join_time whose text holds the keyword. */
    private static Api.Reply search(Api api, Map<String, Object> p) {
        String keyword = Api.str(p.get("keyword"));
        String since = Api.str(p.get("join_time"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : messages(api, Api.str(p.get("chat_id")), "", "")) {
            String content = Api.str(m.get("content"));
            String time = Api.str(m.get("sendTime"));
            if (Api.truthy(m.get("isRecalled")) || (!since.isEmpty() && time.compareTo(since) < 0)) continue;
            if (keyword.isEmpty() || !content.contains(keyword)) continue;
            out.add(Api.map("chat_id", m.get("chatUuid"), "uuid", m.get("messageUuid"), "parname", m.get("senderName"), "content", content,
                    "hmdate", time.length() >= 8 ? time.substring(0, 8) : time, "rplytime", time));
        }
        return Api.json(200, Api.ok(out, null));
    }

    /**
     * The caller's rooms (those it is a member of) of the type and year asked for, each with its latest
     * message and the others' messages after the caller's read mark (last_read_uuid) counted as unread.
     */
    private static Api.Reply myRooms(Api api, Api.Req r, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("room/list", r.para)) {
            Map<String, Object> room = new LinkedHashMap<>((Map<String, Object>) o);
            String chat = Api.str(room.get("chatUuid"));
            String me = member(api, chat, t);
            if (me.isEmpty()) continue;
            String mark = "";
            for (Object m : api.select("member/by-room", Api.map("chatUuid", chat, "memberUuid", me))) mark = Api.str(((Map<?, ?>) m).get("last_read_uuid"));
            List<Map<String, Object>> all = messages(api, chat, "", "");
            all.sort((a, b) -> Api.str(a.get("sendTime")).compareTo(Api.str(b.get("sendTime"))));
            long unread = 0;
            for (Map<String, Object> m : all) {
                if (mark.equals(Api.str(m.get("messageUuid")))) unread = 0;
                else if (!me.equals(Api.str(m.get("memberUuid"))) && !Api.truthy(m.get("isRecalled"))) unread++;
            }
            if (!all.isEmpty()) {
                Map<String, Object> last = all.get(all.size() - 1);
                room.put("latestMessage", Api.map("content", last.get("content"), "messageType", last.get("messageType"), "sendTime", last.get("sendTime"),
                        "isRecalled", Api.truthy(last.get("isRecalled")) ? "1" : "0"));
            }
            room.put("unreadCount", unread);
            out.add(room);
        }
        if (Api.present(r.para.get("page")) || Api.present(r.para.get("size"))) {
            return Api.json(200, Api.map("content", out, "totalElements", (long) out.size()));
        }
        return Api.json(200, out);
    }

    /** The rooms the caller may broadcast to: those of room/list it is a member of. */
    private static Api.Reply broadcastRooms(Api api, Api.Req r, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("room/list", Api.map())) {
            if (!member(api, Api.str(((Map<?, ?>) o).get("chatUuid")), t).isEmpty()) out.add(o);
        }
        if (Api.present(r.para.get("page")) || Api.present(r.para.get("size"))) {
            return Api.json(200, Api.map("content", out, "totalElements", (long) out.size()));
        }
        return Api.json(200, out);
    }

    /** The caller's tutor classes of the term (bascls: its school's, its teaid) not listed in room/my-classes. */
    private static List<Object> tutorClasses(Api api, Api.Token t, List<Object> listed) {
        Map<String, Object> role = api.role(t);
        List<Object> out = new ArrayList<>();
        if (!Api.present(role.get("teaid"))) return out;
        for (Object o : api.select("bascls", Api.map("schno", role.get("schno"), "teaid", role.get("teaid"), "seyear", role.get("seyear"), "sesem", role.get("sesem")))) {
            Map<?, ?> c = (Map<?, ?>) o;
            boolean known = false;
            for (Object l : listed) known |= Api.str(c.get("classid")).equals(Api.str(((Map<?, ?>) l).get("clsno"))) && Api.str(((Map<?, ?>) l).get("subno")).isEmpty();
            if (!known) out.add(Api.map("account", t.account, "clsno", c.get("classid"), "className", c.get("classname"), "subno", "", "subName", "", "role", "homeroom",
                    "seyear", c.get("seyear"), "sesem", c.get("sesem"), "isCurrentSesem", "1"));
        }
        return out;
    }

    /**
     * A class's system rooms made for its teacher: one a student of the caller's school in the class (clsno) without one this
     * year, with the caller and the student's parents (accounts whose parent role names the student) as members; the caller
     * joins a room of the class that it is no member of.
     */
    private static Api.Reply provision(Api api, String clsno, String subno, Api.Token t) {
        Map<String, Object> role = api.role(t);
        Map<String, Object> me = api.account(t.account);
        String time = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        long made = 0;
        for (Object o : api.select("student", Api.map("schno", role.get("schno"), "classid", clsno))) {
            Map<?, ?> std = (Map<?, ?>) o;
            String chat = "";
            for (Object room : api.select("room/list", Api.map("stdUuid", std.get("uuid"), "clsno", clsno, "subno", subno, "seyear", role.get("seyear")))) {
                chat = Api.str(((Map<?, ?>) room).get("chatUuid"));
            }
            if (chat.isEmpty()) {
                chat = "chat-" + UUID.randomUUID();
                String name = clsno + " " + Api.str(std.get("seatno")) + " " + Api.str(std.get("name"));
                api.rows("room/list").add(Api.map("chatUuid", chat, "chatName", name, "roomType", "system", "seyear", role.get("seyear"), "clsno", clsno, "subno", subno,
                        "stdUuid", std.get("uuid")));
                for (Map<String, Object> acc : api.rows("account")) {
                    for (Map<String, Object> par : acc.get("roles") instanceof List ? (List<Map<String, Object>>) acc.get("roles") : List.<Map<String, Object>>of()) {
                        if (!"par".equals(Api.str(par.get("role"))) || !Api.str(std.get("stdid")).equals(Api.str(par.get("stdid")))
                                || !Api.str(role.get("schno")).equals(Api.str(par.get("schno")))) continue;
                        api.rows("member/by-room").add(Api.map("chatUuid", chat, "memberUuid", "mem-" + UUID.randomUUID(), "displayName", Api.str(std.get("name")) + Api.str(par.get("relation")),
                                "user_idno", acc.get("identity"), "user_id", par.get("solid"), "memberRole", "par", "join_time", time));
                    }
                }
                made++;
            }
            if (member(api, chat, t).isEmpty()) {
                api.rows("member/by-room").add(Api.map("chatUuid", chat, "memberUuid", "mem-" + UUID.randomUUID(), "displayName", Api.str(me.get("name")) + "老師",
                        "user_idno", me.get("identity"), "user_id", role.get("teaid"), "memberRole", "sch", "join_time", time));
            }
        }
        return Api.json(200, Api.map("code", "200", "created", made));
    }

    /** The caller's classes (rows naming its account, and the classes it tutors), each with whether the caller has a room of it (room/list) now. */
    private static Api.Reply myClasses(Api api, Api.Req r, Api.Token t) {
        List<Object> out = new ArrayList<>();
        List<Object> mine = api.select("room/my-classes", Api.map("account", t.account));
        mine.addAll(tutorClasses(api, t, mine));
        for (Object o : mine) {
            Map<String, Object> cls = new LinkedHashMap<>((Map<String, Object>) o);
            if (!t.account.equals(Api.str(cls.get("account")))) continue;
            boolean created = false;
            for (Object room : api.select("room/list", Api.map("clsno", Api.str(cls.get("clsno")), "subno", Api.str(cls.get("subno"))))) {
                Map<?, ?> m = (Map<?, ?>) room;
                created |= Api.str(cls.get("clsno")).equals(Api.str(m.get("clsno"))) && Api.str(cls.get("subno")).equals(Api.str(m.get("subno")))
                        && !member(api, Api.str(m.get("chatUuid")), t).isEmpty();
            }
            cls.put("isRoomCreated", created ? "1" : "0");
            out.add(cls);
        }
        if (Api.present(r.para.get("page")) || Api.present(r.para.get("size"))) {
            return Api.json(200, Api.map("content", out, "totalElements", (long) out.size()));
        }
        return Api.json(200, out);
    }

    /**
     * One message sent to each room picked (chatUuids): from the caller's member of that room, sent now, and on
     * the room's socket; a room the caller is no member of is listed as failed.
     */
    private static Api.Reply broadcast(Api api, Map<String, Object> p, Api.Token t) {
        SchoolChat chat = SchoolChat.of(api);
        Map<String, Object> content = Api.map("content", p.get("content"), "message_type", p.get("messageType"), "file_uuid", p.get("fileUuid"),
                "is_sensitive", p.get("isSensitive"));
        List<Object> items = new ArrayList<>();
        // the rooms come as a list or joined with commas
        List<String> picked = p.get("chatUuids") instanceof List ? Api.texts(p.get("chatUuids")) : List.of(Api.str(p.get("chatUuids")).split(","));
        for (String uuid : picked) {
            if (uuid.isEmpty()) continue;
            String member = member(api, uuid, t);
            if (member.isEmpty() || chat == null) {
                items.add(Api.map("chatUuid", uuid, "success", false, "error", "0x1403: 非聊天室成員"));
                continue;
            }
            items.add(Api.map("chatUuid", uuid, "success", true, "messageUuid", chat.post(uuid, member, content, chat.clients())));
        }
        return Api.json(200, Api.map("items", items, "code", "200"));
    }

    /**
     * The AI conflict report of a room over the last N days (today and the N-1 before): its flagged messages
     * not yet marked resolved or misjudged, who sent them and who else spoke then, what they are about.
     */
    private static Api.Reply report(Api api, String chat, Object daysAsked) {
        long days;
        try {
            days = Long.parseLong(Api.str(daysAsked));
        } catch (NumberFormatException e) {
            days = 7;
        }
        String from = java.time.LocalDate.now().minusDays(Math.max(days, 1) - 1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        List<Object> uuids = new ArrayList<>();
        java.util.Set<String> people = new java.util.LinkedHashSet<>();
        java.util.Set<String> others = new java.util.LinkedHashSet<>();
        List<String> said = new ArrayList<>();
        for (Map<String, Object> m : messages(api, chat, from, "")) {
            if (conflict(m) && Api.str(m.get("sensitiveStatus")).isEmpty()) {
                uuids.add(m.get("messageUuid"));
                people.add(Api.str(m.get("senderName")));
                said.add("「" + Api.str(m.get("content")) + "」");
            } else {
                others.add(Api.str(m.get("senderName")));
            }
        }
        if (uuids.isEmpty()) return Api.json(200, Api.map("sensitiveMessageUuids", uuids));
        people.addAll(others);
        people.remove("");
        String who = String.join("、", people);
        return Api.json(200, Api.map("description", "近" + days + "天內有" + uuids.size() + "則訊息被標記為衝突。",
                "conflictPeople", who, "conflictCore", String.join("、", said),
                "suggestion", "建議與" + who + "以電話或面談溝通，並約定回覆時間。", "sensitiveMessageUuids", uuids));
    }
}
