// Stand-in for the school's web API: the records, tokens and answers of the school server stand-in.
package schoolserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Every answer is computed from the request and the records; nothing is canned. */
final class Api {
    static final String EXPIRED = "0x1600: 在db中找不到有效且未過期的 accessToken :";
    static final long LIFETIME_MS = 60 * 60 * 1000L;
    private static final Set<String> OPS = Set.of("select", "insert", "update", "delete");
    private static final Set<String> SKIP = Set.of("method", "access_token");

    static final class Req {
        String method;
        String path;
        String rawQuery;
        String base;
        String bearer;
        boolean multipart;
        String fileName;
        String fileType;
        byte[] fileBytes;
        final Map<String, Object> para = new LinkedHashMap<>();
    }

    static final class Reply {
        int status;
        String type;
        byte[] body = new byte[0];
        String location;
        String disposition;
    }

    static final class Token {
        String access;
        String preauth;
        String account;
        int ca;
        long expires;
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, List<Map<String, Object>>> store = new LinkedHashMap<>();
    private final Map<String, Token> byAccess = new HashMap<>();
    private final Map<String, Token> byPreauth = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Map<String, Object>> pendingRegister = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String certPem;

    @SuppressWarnings("unchecked")
    Api(Map<String, Object> seed, String certPem) {
        this.certPem = certPem;
        for (Map.Entry<String, Object> e : seed.entrySet()) {
            if (!(e.getValue() instanceof List)) continue;
            List<Map<String, Object>> rows = rows(e.getKey());
            for (Object o : (List<Object>) e.getValue()) {
                if (o instanceof Map) rows.add((Map<String, Object>) o);
            }
        }
        // the seed's files ("stored_file": uuid, name, type, base64) are on the server as if uploaded;
        // one with a "path" instead is a file of the server's own upload folder, served at that path
        for (Map<String, Object> f : rows("stored_file")) {
            files.put(Json.text(f.get(f.containsKey("path") ? "path" : "uuid")), new Object[] {Json.text(f.get("name")), Json.text(f.get("type")), java.util.Base64.getDecoder().decode(Json.text(f.get("base64")))});
        }
    }

    synchronized List<Map<String, Object>> rows(String resource) {
        // a school's pupils are one record, 學籍管理's stdbasic rows: the student rows the other parts read are drawn from them
        if (resource.equals("student")) return StdbasicmgtRules.students(this);
        return store.computeIfAbsent(resource, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized void expireAccessTokens() {
        for (Token t : byAccess.values()) t.expires = 0;
    }

    synchronized void keepSessions(Api before) {
        byAccess.putAll(before.byAccess);
        byPreauth.putAll(before.byPreauth);
    }

    synchronized byte[] file(String uuid) {
        Object[] f = files.get(uuid);
        return f == null ? null : (byte[]) f[2];
    }

    synchronized String fileName(String uuid) {
        Object[] f = files.get(uuid);
        return f == null ? null : (String) f[0];
    }

    synchronized Reply answer(Req r) {
        try {
            return route(r);
        } catch (Fail f) {
            return json(f.status, map("status", "fail", "message", f.getMessage()));
        }
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.equals("school-server/cert.pem")) return text(200, "application/x-pem-file", certPem);
        // a file's address ends in its uuid, or (an upload's) in its uuid and its stamped name
        if (p.contains("open/file/d/") || p.contains("oauth_download/service/binary/")) return download(files.containsKey(last(p)) ? last(p) : last(p.substring(0, p.lastIndexOf('/'))));
        if (p.startsWith("upload/")) return download(p);
        if (p.endsWith("open/textdrawer/para")) return glyph(str(r.para.get("content")), str(r.para.get("padding")));
        if (p.startsWith("web-auth/")) return login(r);
        if (p.endsWith("WebAuth.do")) return loggedIn(r);
        if (p.contains("sysmaintain")) return maintenance(r);
        if (p.endsWith("oauth2/token")) return refresh(r);
        if (p.isEmpty()) return json(200, map("status", "ok"));
        String tok = r.bearer != null ? r.bearer : str(r.para.get("access_token"));
        Token t = null;
        if (!tok.isEmpty()) {
            t = byAccess.get(tok);
            if (t == null || t.expires < System.currentTimeMillis()) {
                if (p.endsWith("oauth_userinfo/select")) return json(200, map("result", map("list", null)));
                if (p.startsWith("b/")) return json(403, map("code", 3009L, "status", "fail", "message", EXPIRED + tok));
                return json(401, map("status", "fail", "message", EXPIRED + tok));
            }
        }
        // a part's own rules (Rules.ALL), where the generic ones below can't do the server's work
        for (Rules rules : Rules.ALL) {
            Reply own = rules.answer(this, r, t);
            if (own != null) return own;
        }
        return generic(r, t);
    }

    /** The generic rules: uploads, SYIT calls and ALLE calls. */
    Reply generic(Req r, Token t) {
        String p = r.path;
        if (r.multipart) return upload(r);
        // the school chat's tone check of a text (…/message/w/conflict-check): the AI service's stand-in (AiService)
        if (p.startsWith("b/") && p.endsWith("/message/w/conflict-check")) return json(200, AiService.toneCheck(this, str(r.para.get("userText"))));
        if (p.startsWith("b/")) return syit(r, t);
        return json(200, alle(r, t));
    }

    // ---- ALLE calls: {"result":{"list":[...],"extra":{...}}} or {"result":{"value":v,"id":i}}

    Object alle(Req r, Token t) {
        String p = r.path;
        Map<String, Object> para = r.para;
        String method = str(para.get("method"));
        // <service>/…/app_path/select: the service's path proxy answers as the select its "path" names
        String via = str(para.get("path"));
        if (p.endsWith("/app_path/select") && via.endsWith("/select") && !via.endsWith("/app_path/select")) {
            r.path = via;
            return alle(r, t);
        }
        if (p.endsWith("rest/service/announce")) return announce(para, method);
        if (p.endsWith("rest/service/auth")) return programAuth(para);
        if (p.endsWith("oauth_userinfo/select")) return t == null ? map("result", map("list", null)) : ok(List.of(userinfo(t)), null);
        if (p.endsWith("app_program_auth/select") && method.equals("getByCa")) return byCa(para, need(t));
        if (p.contains("role_sms_verify/")) return roleSms(para, t, last(p), method);
        if (p.endsWith("token_by_caindex/select")) return tokenByCa(para, need(t));
        if (p.endsWith("auth/access_token/update")) return syncLists(need(t));
        if (p.endsWith("remote_access_token/select")) return remoteToken(para, need(t));
        if (p.endsWith("ai_robot/service/oauth_data/chat/insert")) return robot(str(para.get("message")));
        String[] s = p.split("/");
        String op = OPS.contains(s[s.length - 1]) && s.length > 1 ? s[s.length - 1] : opOf(method);
        String res = OPS.contains(s[s.length - 1]) && s.length > 1 ? s[s.length - 2] : s[s.length - 1];
        // A rest service named in CamelCase works on the resource of that name in snake case (AppPsreg: app_psreg).
        if (p.contains("rest/service/")) res = res.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        // <resource>/<field>/<value> (gen/apply/getstdapplys/std_uuid/U): the rows of that resource with that field value
        if (res.equals(s[s.length - 1]) && !store.containsKey(res) && s.length > 3) {
            String named = store.containsKey(s[0] + "/" + s[s.length - 3]) ? s[0] + "/" + s[s.length - 3] : s[s.length - 3];
            if (store.containsKey(named)) {
                para.put(s[s.length - 2], s[s.length - 1]);
                res = named;
            }
        }
        boolean rest = p.contains("rest/service/");
        if (s.length > 3 && (rest || s[s.length - 3].equals("res")) && res.matches("(get|load|new|add|set|save|del)_\\w+")) {
            // res/<controller>/<verb>_<object> (or <controller>/rest/service/<verbObject>): without a method the verb is
            // the operation; it works on <controller>/<object> (the controller's own rows for a list or for itself),
            // and a read of nothing stored there reads <verb>_<object>
            String controller = rest ? s[0] : s[s.length - 2];
            String object = res.substring(res.indexOf('_') + 1).replaceFirst("_list$", "");
            String named = controller + (object.equals("list") || object.equals(controller) ? "" : "/" + object);
            if (method.isEmpty()) op = opOf(res);
            if (!op.equals("select") || store.containsKey(named)) res = named;
        }
        // …/<resource>/<resource>_<verb> (gen/apply/apply_modify): without a method, a write named by its verb on <resource>
        String verb = s.length > 3 && res.startsWith(s[s.length - 2] + "_") ? opOf(res.substring(s[s.length - 2].length() + 1)) : "select";
        if (method.isEmpty() && !verb.equals("select")) {
            op = verb;
            res = s[s.length - 2];
        }
        // <service>/service/…/<resource> (else <first word>/…/<resource>): the service's own rows when they are stored
        String svc = p.contains("/service/") ? p.substring(p.lastIndexOf('/', p.indexOf("/service/") - 1) + 1, p.indexOf("/service/")) : "";
        if (!svc.isEmpty() && store.containsKey(svc + "/" + res)) res = svc + "/" + res;
        else if (store.containsKey(s[0] + "/" + res)) res = s[0] + "/" + res;
        if (method.equals("getAddrGencity") || res.equals("addr_gencity")) return ok(areas(para), null);
        if (method.equals("getSchoolList") || res.equals("school_list")) return ok(schools(para), null);
        if (res.equals("app_register")) return register(para, op);
        // a read by a named method reads the stored rows of <resource>/<method> when there are (a reply of its own shape)
        if (op.equals("select") && !method.isEmpty() && store.containsKey(res + "/" + method)) res = res + "/" + method;
        switch (op) {
            case "insert":
                Map<String, Object> row = insert(res, para);
                Map<String, Object> made = value(1, row.get("id"));
                // a new row with fields the server makes hands them back: the answer lists the stored row
                if (make(res, row)) {
                    Map<String, Object> listed = new LinkedHashMap<>(row);
                    listed.put("value", 1L);
                    ((Map<String, Object>) made.get("result")).put("list", List.of(listed));
                }
                // a write by a named method also answers the stored "extra" rows that name it (an SSO method's url)
                Map<String, Object> more = method.isEmpty() ? null : extra(res, method);
                if (more != null) ((Map<String, Object>) made.get("result")).put("extra", more);
                return made;
            case "update":
                String named = method.isEmpty() ? s[s.length - 1] : method;
                Map<String, Object> changed = value(update(res, para, named.matches("(?i)(save|set|upsert).*")), 0L);
                // so does an update by a named method (the outcome flags a change answers)
                Map<String, Object> flags = method.isEmpty() ? null : extra(res, method);
                if (flags != null) ((Map<String, Object>) changed.get("result")).put("extra", flags);
                return changed;
            case "delete":
                return value(delete(res, para), 0L);
            default:
                List<Object> found = select(res, para);
                String madeAt = madeTime(res);
                if (s[s.length - 1].endsWith("_list") && madeAt != null) {
                    // a list of rows made with a time is answered by day: today_list (made today) and history_list (all)
                    String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
                    List<Object> todays = new ArrayList<>();
                    for (Object o : found) {
                        if (Json.text(((Map<?, ?>) o).get(madeAt)).startsWith(today)) todays.add(o);
                    }
                    return ok(List.of(map("today_list", todays, "history_list", found)), null);
                }
                Map<String, Object> ex = extra(res, method);
                // a read of the unread rows (is_read "0") also answers how many there are for the role
                if (str(para.get("is_read")).equals("0")) {
                    if (ex == null) ex = new LinkedHashMap<>();
                    ex.put("role_unread_count", (long) found.size());
                }
                return ok(found, ex);
        }
    }

    /** The AI robot's answer from the AI service's stand-in (AiService); a question it has none for is refused with a message. */
    private Object robot(String question) {
        String answer = AiService.answer(this, question);
        if (answer == null) throw new Fail(404, "0x1404: 查無相關的回答");
        return ok(List.of(map("answer", answer)), null);
    }

    /**
     * Fills the fields that the "made" rows naming this resource list: "uuid" a fresh uuid, "now" the
     * time (yyyyMMddHHmmss); true when a row names it.
     */
    private boolean make(String res, Map<String, Object> row) {
        boolean named = false;
        for (Map<String, Object> m : rows("made")) {
            if (!res.equals(Json.text(m.get("resource")))) continue;
            named = true;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                String how = Json.text(e.getValue());
                if (how.equals("uuid")) row.put(e.getKey(), UUID.randomUUID().toString());
                if (how.equals("now")) row.put(e.getKey(), new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
            }
        }
        return named;
    }

    /** The field that a "made" row naming this resource fills with the time, else null. */
    private String madeTime(String res) {
        for (Map<String, Object> m : rows("made")) {
            if (!res.equals(Json.text(m.get("resource")))) continue;
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (Json.text(e.getValue()).equals("now")) return e.getKey();
            }
        }
        return null;
    }

    /** The stored "extra" rows that name this resource (and, when they name one, this method), merged. */
    Map<String, Object> extra(String res, String method) {
        Map<String, Object> out = null;
        for (Map<String, Object> row : rows("extra")) {
            if (!res.equals(Json.text(row.get("resource")))) continue;
            if (present(row.get("method")) && !method.equals(Json.text(row.get("method")))) continue;
            if (out == null) out = new LinkedHashMap<>();
            out.putAll(row);
            out.remove("resource");
            out.remove("method");
        }
        return out;
    }

    private static String opOf(String method) {
        String m = method.toLowerCase();
        if (m.matches("(insert|add|new|create|send).*")) return "insert";
        if (m.matches("(update|edit|set|modify|save).*")) return "update";
        if (m.matches("(delete|del|remove|cancel).*")) return "delete";
        return "select";
    }

    private Object announce(Map<String, Object> para, String method) {
        if (!Set.of("allann", "pubann", "getAppVersion").contains(method)) {
            return method.isEmpty() || opOf(method).equals("select") ? ok(select("announce", para), null)
                    : value(1, insert("announce", para).get("id"));
        }
        List<Object> list = new ArrayList<>();
        boolean blocked = false;
        for (Map<String, Object> a : rows("announce")) {
            if (present(a.get("appid")) && !Json.text(a.get("appid")).equals(str(para.get("appid")))) continue;
            if (method.equals("pubann") && !truthy(a.get("public"))) continue;
            list.add(a);
            blocked |= truthy(a.get("blocked"));
        }
        Map<String, Object> extra = map("blocked", blocked);
        if (!method.equals("pubann")) {
            for (Map<String, Object> v : rows("app_version")) {
                if (!present(v.get("ostype")) || Json.text(v.get("ostype")).equals(str(para.get("ostype")))) {
                    extra.put("version_info", v);
                    break;
                }
            }
        }
        return ok(list, extra);
    }

    private Object programAuth(Map<String, Object> para) {
        String name = str(para.get("program_name_en"));
        List<Object> list = new ArrayList<>();
        String release = "1";
        for (Map<String, Object> row : rows("program_auth")) {
            if (!name.equals(Json.text(row.get("program_name_en")))) continue;
            list.add(map("schno", row.get("schno"), "program_name_en", name));
            if (present(row.get("release_switch"))) release = Json.text(row.get("release_switch"));
        }
        return ok(list, map("release_switch", release));
    }

    private List<Object> areas(Map<String, Object> para) {
        String id = str(para.get("country_id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : rows("country")) {
            String cid = Json.text(c.get("countryid"));
            if (!id.isEmpty() && !id.equals(cid) && !id.equals(Json.text(c.get("countryid_new")))) continue;
            List<Object> cities = new ArrayList<>();
            for (Map<String, Object> town : rows("city")) {
                if (cid.equals(Json.text(town.get("countryid")))) cities.add(map("city", town.get("city"), "city_id", town.get("city_id")));
            }
            Map<String, Object> county = new LinkedHashMap<>(c);
            county.put("city_list", cities);
            out.add(county);
        }
        return out;
    }

    private List<Object> schools(Map<String, Object> para) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : rows("school")) {
            if (present(para.get("city_id")) && !str(para.get("city_id")).equals(Json.text(s.get("im_city_id")))) continue;
            if (present(para.get("country_id")) && !str(para.get("country_id")).equals(Json.text(s.get("country_id")))) continue;
            if (present(para.get("app_type")) && s.get("app_types") instanceof List
                    && !texts(s.get("app_types")).contains(str(para.get("app_type")))) continue;
            out.add(s);
        }
        return out;
    }

    // ---- accounts, roles and tokens

    static Token need(Token t) {
        if (t == null) throw new Fail(401, EXPIRED);
        return t;
    }

    Map<String, Object> account(String name) {
        for (Map<String, Object> a : rows("account")) {
            if (name.equals(Json.text(a.get("account")))) return a;
        }
        return null;
    }

    private Map<String, Object> byPhone(String phone) {
        for (Map<String, Object> a : rows("account")) {
            if (phone.equals(Json.text(a.get("account"))) || phone.equals(Json.text(a.get("phone")))) return a;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> roles(Map<String, Object> account) {
        if (account == null || !(account.get("roles") instanceof List)) return new ArrayList<>();
        return (List<Map<String, Object>>) account.get("roles");
    }

    /** The token's role, or for a login token the first "sch" role, else the first one. */
    Map<String, Object> role(Token t) {
        List<Map<String, Object>> roles = roles(account(t.account));
        if (t.ca >= 0 && t.ca < roles.size()) return roles.get(t.ca);
        for (Map<String, Object> r : roles) {
            if ("sch".equals(r.get("role"))) return r;
        }
        return roles.isEmpty() ? new LinkedHashMap<>() : roles.get(0);
    }

    private Token issue(String account, int ca) {
        Token t = new Token();
        t.access = "at" + hex();
        t.preauth = "pt" + hex();
        t.account = account;
        t.ca = ca;
        t.expires = System.currentTimeMillis() + LIFETIME_MS;
        byAccess.put(t.access, t);
        byPreauth.put(t.preauth, t);
        return t;
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private Map<String, Object> userinfo(Token t) {
        Map<String, Object> acc = account(t.account);
        Map<String, Object> u = new LinkedHashMap<>(acc == null ? Map.of() : acc);
        u.remove("password");
        u.remove("roles");
        Map<String, Object> role = role(t);
        u.putAll(tutored(role));
        u.put("ca_index", String.valueOf(roles(acc).indexOf(role)));
        return u;
    }

    /**
     * A role as the server gives it: a parent's with its user id (its solid, which the app keeps as the user's userid
     * and finds the role by), a staff role with its class as tutor (pro_classid, pro_classname, class_uuid): the
     * class of its school whose teaid is the role's (none once HR gives it to another).
     */
    Map<String, Object> tutored(Map<String, Object> role) {
        Map<String, Object> r = new LinkedHashMap<>(role);
        if ("par".equals(str(r.get("role"))) && !present(r.get("userid"))) r.put("userid", r.get("solid"));
        if (!"sch".equals(str(r.get("role"))) || !present(r.get("teaid"))) return r;
        r.putAll(map("pro_classid", "", "pro_classname", "", "class_uuid", ""));
        for (Object o : select("bascls", map("schno", r.get("schno"), "teaid", r.get("teaid")))) {
            Map<?, ?> c = (Map<?, ?>) o;
            r.put("pro_classid", c.get("classid"));
            r.put("pro_classname", c.get("classname"));
            r.put("class_uuid", "cls-" + str(c.get("classid")));
        }
        return r;
    }

    /** The catalogue's programs whose column for the role type is "1"; auth is the role's level for it, else "1". */
    private List<Object> progs(Map<String, Object> role) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : rows("program")) {
            if (!"1".equals(Json.text(p.get(str(role.get("role")))))) continue;
            Map<String, Object> q = new LinkedHashMap<>(p);
            q.put("prog_name_en", p.get("program_name_en"));
            q.put("prog_name", p.get("program_name"));
            Object auth = role.get("prog_auth") instanceof Map ? ((Map<?, ?>) role.get("prog_auth")).get(p.get("program_name_en")) : null;
            q.put("auth", auth != null ? auth : "1");
            out.add(q);
        }
        return out;
    }

    private Object byCa(Map<String, Object> para, Token t) {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> roles = roles(account(t.account));
        for (int i = 0; i < roles.size(); i++) {
            Map<String, Object> r = tutored(roles.get(i));
            r.put("ca_index", String.valueOf(i));
            out.add(r);
        }
        List<Object> progs = progs(role(t));
        Map<String, Object> special = new LinkedHashMap<>();
        for (String name : texts(para.get("special_programs"))) {
            boolean has = false;
            for (Object o : progs) has |= name.equals(Json.text(((Map<?, ?>) o).get("program_name_en")));
            special.put(name, has ? "1" : "0");
        }
        return ok(List.of(map("roles", out, "progs", progs)), special.isEmpty() ? null : map("special_programs", special));
    }

    /** The token update answers the school's lists the app keeps: classes, semesters, students, staff, departments, positions and lesson schedules of the role's school. */
    @SuppressWarnings("unchecked")
    private Object syncLists(Token t) {
        Map<String, Object> where = map("schno", role(t).get("schno"));
        // each class with its tutor's name (teaname), joined from its teaid
        List<Object> classes = new ArrayList<>();
        for (Object o : select("bascls", where)) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            if (present(c.get("teaid"))) for (Object s : select("staff", map("schno", c.get("schno"), "teaid", c.get("teaid")))) c.put("teaname", ((Map<?, ?>) s).get("name"));
            classes.add(c);
        }
        return ok(List.of(map("value", 1L, "class_list", classes, "seyear_list", select("bassem", where),
                "stu_list", select("student", where), "tea_list", select("staff", where),
                "dept_list", select("dept_list", where), "pos_list", select("pos_list", where),
                "schedule_list", select("schedule", where))), null);
    }

    private Object tokenByCa(Map<String, Object> para, Token t) {
        int ca;
        try {
            ca = Integer.parseInt(Json.text(para.get("ca_index")));
        } catch (NumberFormatException e) {
            ca = -1;
        }
        if (ca < 0 || ca >= roles(account(t.account)).size()) throw new Fail(400, "0x1602: 查無此身分");
        return tokens(issue(t.account, ca));
    }

    private Object remoteToken(Map<String, Object> para, Token t) {
        List<Map<String, Object>> roles = roles(account(t.account));
        for (int i = 0; i < roles.size(); i++) {
            Map<String, Object> r = tutored(roles.get(i));
            if (!str(para.get("schno")).equals(Json.text(r.get("schno")))) continue;
            if (!str(para.get("posid")).equals(Json.text(r.get("posid")))) continue;
            if (present(para.get("stdid")) && !str(para.get("stdid")).equals(Json.text(r.get("stdid")))) continue;
            if (present(para.get("pro_classid")) && !str(para.get("pro_classid")).equals(Json.text(r.get("pro_classid")))) continue;
            return tokens(issue(t.account, i));
        }
        throw new Fail(400, "0x1602: 查無此身分");
    }

    private Object tokens(Token n) {
        return ok(List.of(map("access_token", n.access, "preauth_token", n.preauth, "ca_index", String.valueOf(n.ca))), null);
    }

    private Reply refresh(Req r) {
        if (!"refresh_token".equals(str(r.para.get("grant_type")))) {
            return json(400, map("status", "fail", "error", "unsupported_grant_type", "message", "0x1601: 不支援的 grant_type"));
        }
        Token old = byPreauth.get(str(r.para.get("refresh_token")));
        if (old == null) return json(400, map("status", "fail", "error", "invalid_grant", "message", "0x1601: refresh_token 無效"));
        Token n = new Token();
        n.access = "at" + hex();
        n.preauth = old.preauth;
        n.account = old.account;
        n.ca = old.ca;
        n.expires = System.currentTimeMillis() + LIFETIME_MS;
        byAccess.put(n.access, n);
        return json(200, map("access_token", n.access, "preauth_token", n.preauth, "token_type", "bearer",
                "expires_in", LIFETIME_MS / 1000));
    }

    // ---- the web login page

    private Reply login(Req r) {
        String action = "/" + r.path + (r.rawQuery.isEmpty() ? "" : "?" + r.rawQuery);
        if (!r.method.equals("POST")) return loginPage(200, action, r.para, "");
        Map<String, Object> acc = null;
        String secret = str(r.para.get("secret"));
        if (!secret.isEmpty()) {
            Token old = byPreauth.get(secret);
            if (old != null) acc = account(old.account);
        } else {
            acc = account(str(r.para.get("account")));
            if (acc != null && !Json.text(acc.get("password")).equals(str(r.para.get("password")))) acc = null;
        }
        if (acc == null) return loginPage(401, action, r.para, secret.isEmpty() ? "帳號或密碼錯誤" : "登入憑證無效");
        Token t = issue(Json.text(acc.get("account")), -1);
        // the sign-in is recorded (the login records' userrecord): who, from which device, when
        insert("userrecord", map("account", t.account, "deviceid", str(r.para.get("device_id")), "device_os", str(r.para.get("device_os")),
                "logtime", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())));
        Reply rep = new Reply();
        rep.status = 302;
        rep.location = r.base + "WebAuth.do?access_token=" + enc(t.access) + "&preauth_token=" + enc(t.preauth)
                + "&account=" + enc(t.account);
        return rep;
    }

    private static Reply loginPage(int status, String action, Map<String, Object> para, String message) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + (message.isEmpty() ? "登入" : esc(message))
                + "</title></head><body><h3>學校帳號登入</h3><p id=\"message\">" + esc(message) + "</p>"
                + "<form id=\"login_form\" method=\"POST\" action=\"" + esc(action) + "\">"
                + "<input type=\"hidden\" name=\"device_os\" value=\"" + esc(str(para.get("device_os"))) + "\">"
                + "<input type=\"hidden\" name=\"device_id\" value=\"" + esc(str(para.get("device_id"))) + "\">"
                + "<input type=\"hidden\" name=\"app_login\" value=\"true\">"
                + "<p>帳號 <input id=\"account\" name=\"account\" type=\"text\" value=\"" + esc(str(para.get("account"))) + "\"></p>"
                + "<p>密碼 <input id=\"password\" name=\"password\" type=\"password\"></p>"
                + "<button id=\"login\" type=\"submit\">登入</button></form></body></html>";
        return text(status, "text/html; charset=utf-8", html);
    }

    private Reply loggedIn(Req r) {
        if (!present(r.para.get("access_token"))) {
            Reply rep = new Reply();
            rep.status = 302;
            rep.location = r.base + "web-auth/auth/login/TpLoginSecret";
            return rep;
        }
        return json(200, map("access_token", r.para.get("access_token"), "preauth_token", r.para.get("preauth_token"),
                "account", r.para.get("account")));
    }

    private static Reply maintenance(Req r) {
        String back = str(r.para.get("returnUrl"));
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>系統維護</title>"
                + "</head><body><p id=\"message\">系統維護中</p><a id=\"return\" href=\"" + esc(back) + "\">返回</a></body></html>");
    }

    // ---- SMS checks and parent self-registration

    private Object roleSms(Map<String, Object> para, Token t, String op, String method) {
        String key = str(para.get("deviceid")) + "|" + (t == null ? "" : t.account);
        if (op.equals("select")) {
            boolean pass = true;
            for (Map<String, Object> row : rows("role_sms_verify")) {
                if (str(para.get("role")).equals(Json.text(row.get("role"))) && str(para.get("schno")).equals(Json.text(row.get("schno")))) {
                    pass = truthy(row.get("pass"));
                }
            }
            return ok(new ArrayList<>(), map("pass", pass || verified.contains(key)));
        }
        String phone = phone(para);
        if (method.equals("sendVerifySms") || op.equals("insert")) {
            Map<String, Object> acc = t == null ? null : account(t.account);
            if (acc != null && present(acc.get("phone")) && !phone.equals(Json.text(acc.get("phone")))) {
                throw new Fail(400, "0x1606: 手機號碼與帳號資料不符");
            }
            smsCodes.put(phone, code());
            return value(1, 0L);
        }
        boolean good = str(para.get("authcode")).equals(smsCodes.get(phone));
        if (good) {
            smsCodes.remove(phone);
            verified.add(key);
        }
        return value(good ? 1 : 0, 0L);
    }

    private static String phone(Map<String, Object> para) {
        String phone = str(para.get("phone"));
        if (!phone.matches("09\\d{8}")) throw new Fail(400, "0x1605: 手機號碼格式錯誤");
        return phone;
    }

    private String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private Object register(Map<String, Object> para, String op) {
        String phone = phone(para);
        if (op.equals("insert")) {
            Map<String, Object> std = null;
            for (Map<String, Object> s : rows("student")) {
                if (!str(para.get("schno")).equals(Json.text(s.get("schno")))) continue;
                // the class is named by its class id (grade and class number)
                if (!str(para.get("classno")).equals(Json.text(s.get("classid")))) continue;
                boolean bySeat = present(para.get("seatno"));
                if (bySeat ? str(para.get("seatno")).equals(Json.text(s.get("seatno")))
                        : str(para.get("birthday")).equals(Json.text(s.get("birthday")))) std = s;
            }
            if (std == null) throw new Fail(400, "0x1603: 查無此學生資料");
            for (Map<String, Object> r : roles(byPhone(phone))) {
                if ("par".equals(r.get("role")) && Json.text(std.get("stdid")).equals(Json.text(r.get("stdid")))) {
                    return ok(new ArrayList<>(), map("login", true));
                }
            }
            List<Object> names = new ArrayList<>();
            for (Map<String, Object> p : rows("parent")) {
                if (Json.text(std.get("stdid")).equals(Json.text(p.get("stdid")))) names.add(p.get("parname"));
            }
            smsCodes.put(phone, code());
            pendingRegister.put(phone, std);
            return ok(List.of(map("value", 1L)), map("login", false, "stdname", std.get("stdname"), "stdid", std.get("stdid"), "namelist", names));
        }
        Map<String, Object> std = pendingRegister.get(phone);
        String code = smsCodes.get(phone);
        if (std == null || code == null || !code.equals(str(para.get("authcode")))) return value(0, 0L);
        Map<String, Object> school = new LinkedHashMap<>();
        for (Map<String, Object> s : rows("school")) {
            if (Json.text(std.get("schno")).equals(Json.text(s.get("schno")))) school = s;
        }
        String parname = str(para.get("parname"));
        Map<String, Object> acc = byPhone(phone);
        if (acc == null) {
            acc = map("account", phone, "password", code, "user_name", parname, "name", parname, "identity", "P" + phone,
                    "opid", "opid-" + phone, "phone", phone, "roles", new ArrayList<>());
            rows("account").add(acc);
        }
        roles(acc).add(map("role", "par", "schno", std.get("schno"), "schname", present(school.get("sname")) ? school.get("sname") : school.get("name"),
                "posid", "-666", "posname", "家長", "domain", school.get("domain"), "stdid", std.get("stdid"), "stdname", std.get("stdname"),
                "stdclsno", std.get("classid"), "stdclsname", std.get("classname"), "stdseatno", std.get("seatno"), "relation", "",
                "solid", phone, "schooltype", school.get("schooltype"), "seyear", school.get("seyear"), "sesem", school.get("sesem")));
        Map<String, Object> parent = insert("parent", map("schno", std.get("schno"), "stdid", std.get("stdid"), "parname", parname, "phone", phone));
        smsCodes.remove(phone);
        pendingRegister.remove(phone);
        return value(1, parent.get("id"));
    }

    // ---- generic records

    List<Object> select(String res, Map<String, Object> para) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows(res)) {
            if (matches(row, para) && named(res, row, str(para.get("method")))) out.add(row);
        }
        return out;
    }

    /** A row that names a method answers only that method; a method some rows name gets only those rows. */
    private boolean named(String res, Map<String, Object> row, String method) {
        if (row.containsKey("method")) return method.equals(Json.text(row.get("method")));
        if (method.isEmpty()) return true;
        for (Map<String, Object> r : rows(res)) {
            if (method.equals(Json.text(r.get("method")))) return false;
        }
        return true;
    }

    Map<String, Object> insert(String res, Map<String, Object> para) {
        Map<String, Object> row = new LinkedHashMap<>(para);
        row.keySet().removeAll(SKIP);
        long id = 0;
        for (Map<String, Object> r : rows(res)) {
            try {
                id = Math.max(id, Long.parseLong(Json.text(r.get("id"))));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers do not count
            }
        }
        // an id the caller sent is kept (a resend names its row)
        if (!present(row.get("id"))) row.put("id", id + 1);
        // the method the reads of this thing name (newActivity: getActivity, insertReply: getReplyList) stays on the row
        String object = str(para.get("method")).replaceFirst("^(insert|add|new|create)", "");
        for (Map<String, Object> r : rows(res)) {
            String m = Json.text(r.get("method"));
            if (present(r.get("method")) && (m.equals(str(para.get("method"))) || m.equals("get" + object) || m.equals("get" + object + "List"))) row.put("method", m);
        }
        rows(res).add(row);
        return row;
    }

    /**
     * Changes the row the request names by its own key (see {@link #own}). An update that sends a key
     * field (…id, …no, …key, …ids) and matches no row changes nothing, unless its method names an upsert
     * (save…, set…, upsert…, without an id or uuid); one that sends no key at all (a status recorded
     * for a name) is a new row.
     * An update that sends nothing but its method and the row's key (an action such as auditleave)
     * sets that method as a flag on the row.
     */
    int update(String res, Map<String, Object> para) {
        return update(res, para, str(para.get("method")).matches("(?i)(save|set|upsert).*"));
    }

    int update(String res, Map<String, Object> para, boolean upsert) {
        Map<String, Object> keys = own(res, para);
        Map<String, Object> named = keys(res, para);
        boolean action = present(para.get("method"));
        for (String k : para.keySet()) action &= SKIP.contains(k) || named.containsKey(k);
        int n = 0;
        for (Map<String, Object> row : rows(res)) {
            if (keys.isEmpty() || !row.keySet().containsAll(keys.keySet()) || !matches(row, keys)) continue;
            for (Map.Entry<String, Object> e : para.entrySet()) {
                if (!SKIP.contains(e.getKey()) && !keys.containsKey(e.getKey())) row.put(e.getKey(), e.getValue());
            }
            if (action) row.put(str(para.get("method")), true);
            n++;
        }
        boolean key = false;
        for (Map.Entry<String, Object> e : para.entrySet()) {
            key |= !SKIP.contains(e.getKey()) && present(e.getValue()) && e.getKey().toLowerCase().matches(".*(id|no|key|ids)");
        }
        if (n == 0 && (upsert || !key) && !present(para.get("id")) && !present(para.get("uuid"))) {
            insert(res, para);
            n = 1;
        }
        return n;
    }

    /**
     * The key an update names its row by: id, else uuid, else the first sent key field (…id, …no, …key)
     * that is the rows' own key (rows have it and no two share its value), whether or not a row has the
     * value sent; with none such, the key fields whose value some row has, together (a key of several fields).
     */
    private Map<String, Object> own(String res, Map<String, Object> para) {
        for (String k : List.of("id", "uuid")) {
            if (present(para.get(k))) return map(k, para.get(k));
        }
        for (Map.Entry<String, Object> e : para.entrySet()) {
            String k = e.getKey();
            if (SKIP.contains(k) || !present(e.getValue()) || e.getValue() instanceof List || !k.toLowerCase().matches(".*(id|no|key)")) continue;
            Set<String> seen = new HashSet<>();
            boolean unique = true;
            for (Map<String, Object> row : rows(res)) {
                if (row.containsKey(k)) unique &= seen.add(Json.text(row.get(k)));
            }
            if (unique && !seen.isEmpty()) return map(k, e.getValue());
        }
        return keys(res, para);
    }

    int delete(String res, Map<String, Object> para) {
        Map<String, Object> keys = keys(res, para);
        if (keys.isEmpty()) return 0;
        List<Map<String, Object>> rows = rows(res);
        int before = rows.size();
        rows.removeIf(row -> row.keySet().containsAll(keys.keySet()) && matches(row, keys));
        return before - rows.size();
    }

    /**
     * id, else uuid, else the para fields named like keys (…id, …no, …type) whose value some row
     * has, else any para fields whose value some row has.
     */
    private Map<String, Object> keys(String res, Map<String, Object> para) {
        for (String k : List.of("id", "uuid")) {
            if (present(para.get(k))) return map(k, para.get(k));
        }
        Map<String, Object> keys = new LinkedHashMap<>();
        Map<String, Object> all = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : para.entrySet()) {
            String k = e.getKey();
            if (SKIP.contains(k) || !present(e.getValue())) continue;
            boolean known = false;
            for (Map<String, Object> row : rows(res)) known |= row.containsKey(k) && matches(row, map(k, e.getValue()));
            if (!known) continue;
            all.put(k, e.getValue());
            String lk = k.toLowerCase();
            if (lk.endsWith("id") || lk.endsWith("no") || lk.endsWith("type")) keys.put(k, e.getValue());
        }
        return keys.isEmpty() ? all : keys;
    }

    /** A row matches when every para field it has equals (or, for a list, contains) the row's value. */
    static boolean matches(Map<String, Object> row, Map<String, Object> para) {
        for (Map.Entry<String, Object> e : para.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (SKIP.contains(k) || !row.containsKey(k) || v == null || v instanceof Map) continue;
            Object have = row.get(k);
            if (v instanceof List) {
                if (!texts(v).contains(Json.text(have))) return false;
            } else if (!Json.text(v).isEmpty()) {
                if (have instanceof List ? !texts(have).contains(Json.text(v)) : !Json.text(v).equals(Json.text(have))) return false;
            }
        }
        return true;
    }

    // ---- SYIT calls: b/<svc>/{router}/{auth}/<resource>/<r|c|u|d>/<name>

    @SuppressWarnings("unchecked")
    Reply syit(Req r, Token t) {
        String[] s = r.path.split("/");
        int k = -1;
        for (int j = s.length - 2; j >= 3 && k < 0; j--) {
            if (s[j].matches("[rcudw]")) k = j;
        }
        // …/<name>/<field>/<value> with no letter (stdmem/query_stdmem_single/stdid/<id>): a path parameter, not a resource
        if (k < 0 && s.length > 6 && s[s.length - 2].matches("[a-z_]*(id|no)")) {
            r.para.put(s[s.length - 2], s[s.length - 1]);
            s = java.util.Arrays.copyOf(s, s.length - 2);
        }
        String res = k > 0 ? s[k - 1] : s.length == 4 ? s[3] : s[s.length - 2];
        // b/<svc>/{router}/<resource> without a letter: a POST there makes a new row (a GET reads them)
        String op = k > 0 ? s[k] : s.length == 4 && r.method.equals("POST") ? "c" : letter(s[s.length - 1], r.method);
        // …/<controller>/<name> with no letter: the stored rows of <controller>/<name> when there are
        if (k < 0 && s.length > 4 && store.containsKey(s[s.length - 2] + "/" + s[s.length - 1])) res = s[s.length - 2] + "/" + s[s.length - 1];
        // <controller>/w/<name>: a write, named by its verb (upsert, delete...), else a new row
        if (op.equals("w")) op = letter(s[s.length - 1], r.method).replace("r", "c");
        // an update by a name that saves (save, upsert, a w/<name> write) stores a new row when it names none
        boolean upsert = k > 0 && s[k].equals("w") || s[s.length - 1].toLowerCase().matches(".*(save|upsert).*");
        String action = "";
        if (k > 0 && k + 2 < s.length && s[k + 2].equals("body")) {
            // <controller>/<letter>/<resource>/body/<action>: an action other than save or delete is a flag set on the rows
            res = s[k + 1];
            if (!Set.of("save", "delete").contains(s[s.length - 1])) action = s[s.length - 1];
        } else if (k > 0 && k == s.length - 2 && op.equals("r")) {
            // <controller>/r/<name>: the stored resource of that name (or of its singular)
            String name = s[k + 1];
            String one = name.endsWith("ies") ? name.substring(0, name.length() - 3) + "y" : name.replaceAll("s$", "");
            if (store.containsKey(res + "/" + name) || name.matches("table\\d*")) res = res + "/" + name;
            else if (store.containsKey(name)) res = name;
            else if (store.containsKey(one)) res = one;
            else if (store.containsKey(name.replaceFirst("^get_", "").replace("_", ""))) res = name.replaceFirst("^get_", "").replace("_", "");
        } else if (k > 0 && k == s.length - 2 && store.containsKey(res + "/" + s[k + 1].replaceFirst("_body.*", ""))) {
            // <controller>/<c|u|d>/<table>_body<n>_<action>: a write to the stored rows of <controller>/<table>;
            // an action other than save or del is a flag set on the rows
            res = res + "/" + s[k + 1].replaceFirst("_body.*", "");
            String act = s[k + 1].replaceFirst(".*_body\\d*_?", "");
            if (!Set.of("", "save", "del", "delete").contains(act)) action = act;
        }
        Object o = r.para.get("o");
        if (o instanceof String && ((String) o).startsWith("_b_")) {
            // o=_b_<base64url>: an encoded object gives its fields, an encoded word is the uuid
            String text = new String(java.util.Base64.getUrlDecoder().decode(((String) o).substring(3).trim()), StandardCharsets.UTF_8);
            Object v = text.trim().startsWith("{") ? Json.parse(text) : null;
            if (v instanceof Map) r.para.putAll((Map<String, Object>) v);
            else r.para.put("uuid", text);
        }
        res = table(res);
        // a change by uuid is on the stored rows that hold that uuid, when the named rows do not
        if ((op.equals("u") || op.equals("d")) && present(r.para.get("uuid"))) res = holder(res, str(r.para.get("uuid")));
        // a "counter" row naming <controller>/<name> (a like, a view): the call adds its step to that field
        // of the stored row its uuid picks, and answers the row
        for (Map<String, Object> c : rows("counter")) {
            if (k < 0 || k + 1 >= s.length || !(s[k - 1] + "/" + s[k + 1]).equals(Json.text(c.get("resource")))) continue;
            String uuid = str(r.para.get("uuid"));
            for (Map<String, Object> row : rows(holder(res, uuid))) {
                if (!uuid.isEmpty() && uuid.equals(Json.text(row.get("uuid")))) {
                    String field = Json.text(c.get("field"));
                    row.put(field, Long.parseLong("0" + str(row.get(field))) + ((Number) c.get("step")).longValue());
                    return json(200, row);
                }
            }
        }
        switch (op) {
            // a write also answers code "200", the services' success mark that some callers check
            case "c":
                Map<String, Object> made = insert(res, r.para);
                if (!present(made.get("uuid"))) made.put("uuid", UUID.randomUUID().toString());
                Map<String, Object> reply = new LinkedHashMap<>(made);
                reply.putIfAbsent("code", "200");
                return json(200, reply);
            case "u":
                if (!action.isEmpty()) r.para.put(action, true);
                if (r.para.get("data") instanceof List) {
                    // a "data" list of rows is saved row by row
                    long n = 0;
                    for (Object row : (List<?>) r.para.get("data")) {
                        if (row instanceof Map) n += update(res, (Map<String, Object>) row, upsert);
                    }
                    return json(200, map("value", n, "code", "200"));
                }
                long n = update(res, r.para, upsert);
                Map<String, Object> saved = new LinkedHashMap<>();
                // one row changed by its uuid: the answer carries the saved row, as a service answers the record it saved
                for (Map<String, Object> row : rows(res)) {
                    if (n == 1 && present(r.para.get("uuid")) && str(r.para.get("uuid")).equals(Json.text(row.get("uuid")))) saved.putAll(row);
                }
                saved.put("value", n);
                saved.put("code", "200");
                return json(200, saved);
            case "d":
                return json(200, map("value", (long) delete(res, r.para), "code", "200"));
            default:
                // a filter value that an "alias" row names stands for the values it lists
                for (Map<String, Object> a : rows("alias")) {
                    String field = Json.text(a.get("field"));
                    if (res.equals(Json.text(a.get("resource"))) && Json.text(a.get("value")).equals(str(r.para.get(field)))) {
                        r.para.put(field, a.get("means"));
                    }
                }
                List<Object> rows = select(res, r.para);
                // rows that name an account are that account's
                rows.removeIf(row -> ((Map<?, ?>) row).containsKey("account") && (t == null || !t.account.equals(Json.text(((Map<?, ?>) row).get("account")))));
                // a resource a "single" row names (a report) answers its first matching row itself, paged or not
                for (Map<String, Object> one : rows("single")) {
                    if (res.equals(Json.text(one.get("resource")))) return json(200, rows.isEmpty() ? map() : rows.get(0));
                }
                if (present(r.para.get("page")) || present(r.para.get("size"))) {
                    return json(200, map("content", rows, "totalElements", (long) rows.size()));
                }
                return json(200, rows);
        }
    }

    /** The table an "alias" row names for this resource (one table under two names), else res. */
    private String table(String res) {
        for (Map<String, Object> a : rows("alias")) {
            if (res.equals(Json.text(a.get("resource"))) && present(a.get("table"))) return Json.text(a.get("table"));
        }
        return res;
    }

    /** res when its rows hold this uuid, else the first stored resource whose rows do (else res). */
    private String holder(String res, String uuid) {
        List<String> names = new ArrayList<>(store.keySet());
        names.add(0, res);
        for (String name : names) {
            for (Map<String, Object> row : rows(name)) {
                if (uuid.equals(Json.text(row.get("uuid")))) return name;
            }
        }
        return res;
    }

    private static String letter(String name, String httpMethod) {
        String n = name.toLowerCase();
        if (n.matches("[rcud]")) return n;
        if (httpMethod.equals("DELETE") || n.matches(".*(delete|drop|remove).*")) return "d";
        if (httpMethod.equals("PUT") || httpMethod.equals("PATCH") || n.matches(".*(update|edit|upsert|modify).*|save.*")) return "u";
        if (n.matches(".*(insert|add|new|create).*") || httpMethod.equals("POST") && n.matches(".*commands?")) return "c";
        return "r";
    }

    // ---- files

    private Reply upload(Req r) {
        if (r.fileBytes == null) throw new Fail(400, "0x1405: 沒有收到檔案");
        if (r.path.contains("open/file/u/")) {
            // open/file/u/<token>: the file is kept under the token it was sent with
            files.put(last(r.path), new Object[] {r.fileName, r.fileType, r.fileBytes});
            return json(200, List.of(map("message", "success", "uuid", last(r.path))));
        }
        String[] s = r.path.split("/");
        String last = s[s.length - 1];
        String res = Set.of("save", "parse", "upload", "insert").contains(last) && s.length > 1 ? s[s.length - 2] : last;
        String uuid = UUID.randomUUID().toString();
        files.put(uuid, new Object[] {r.fileName, r.fileType, r.fileBytes});
        Map<String, Object> row = insert(res, r.para);
        row.put("uuid", uuid);
        row.put("name", r.fileName);
        row.put("file_name", r.fileName);
        row.put("size", (long) r.fileBytes.length);
        row.put("content_type", r.fileType);
        // where the server keeps the file, for the callers that read the saved file's list (the full path's part from
        // "/central" on is the file's address on the server): <uuid>/<upload time, 18 characters><file's name>
        String at = uuid + "/" + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + "_" + r.fileName;
        row.put("file_list", List.of(map("filesavepath", "web-root/open/file/d/" + at, "filefullpath", "/central/open/file/d/" + at, "filename", r.fileName)));
        return json(200, map("status", "success", "result", map(last.equals("parse") ? "parse" : "save", row)));
    }

    private Reply download(String uuid) {
        Object[] f = files.get(uuid);
        if (f == null) throw new Fail(404, "0x1404: 查無檔案");
        Reply rep = new Reply();
        rep.status = 200;
        rep.type = (String) f[1];
        rep.disposition = "attachment; filename = " + enc((String) f[0]);
        rep.body = (byte[]) f[2];
        return rep;
    }

    /**
     * A square PNG for one character: the stand-in has no font for rare glyphs, so it draws the
     * missing-glyph box, black on transparent, with the requested padding around it.
     */
    private static Reply glyph(String content, String padding) {
        int pad = padding.matches("\\d{1,3}") ? Integer.parseInt(padding) : 0;
        int size = 40 * Math.max(1, content.codePointCount(0, content.length())) + 2 * pad;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, 40 + 2 * pad, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = pad; x < size - pad; x++) {
            for (int y = pad; y < 40 + pad; y++) {
                boolean edge = x < pad + 3 || x >= size - pad - 3 || y < pad + 3 || y >= 37 + pad;
                if (edge) img.setRGB(x, y, 0xff000000);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", png);
        } catch (java.io.IOException e) {
            throw new Fail(500, "0x1500: " + e);
        }
        Reply rep = new Reply();
        rep.status = 200;
        rep.type = "image/png";
        rep.body = png.toByteArray();
        return rep;
    }

    // ---- small helpers

    static Reply json(int status, Object body) {
        return text(status, "application/json; charset=utf-8", Json.write(body));
    }

    static Reply text(int status, String type, String body) {
        Reply rep = new Reply();
        rep.status = status;
        rep.type = type;
        rep.body = body.getBytes(StandardCharsets.UTF_8);
        return rep;
    }

    static Map<String, Object> ok(List<Object> list, Map<String, Object> extra) {
        Map<String, Object> result = map("list", list);
        if (extra != null) result.put("extra", extra);
        return map("result", result);
    }

    static Map<String, Object> value(long v, Object id) {
        return map("result", map("value", v, "id", id));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean ? Json.text(o) : "";
    }

    static boolean present(Object o) {
        return !str(o).isEmpty();
    }

    static boolean truthy(Object o) {
        return Set.of("true", "1", "Y", "y").contains(str(o));
    }

    static List<String> texts(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) out.add(Json.text(x));
        }
        return out;
    }

    static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
