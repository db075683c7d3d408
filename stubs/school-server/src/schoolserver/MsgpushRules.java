// Stand-in for the school's web API: the announcement services' own rules (msgpush2, annpush), where the generic ones can't do their work.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * msgpush2: the list's filters (status, keyword, category, level, dates) and the click count a read
 * adds. annpush (web-clm2 hmbook with the annpush methods): one set of records ("annpush") for the
 * inbox, the outbox, the club list, the detail and the approval list; an approval or a return
 * changes the status they show; a read or a sign is the caller's; a published one makes a 訊息中心
 * message for its audience (at its reserved time), a club push one for the teachers of that club too.
 */
final class MsgpushRules implements Rules {
    private static final String HMBOOK = "web-clm2/service/oauth_data/hmbook/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        // 公告管理 lists the caller's school's own announcements
        if (p.equals("web-announce/service/oauth_data/announce/select") && t != null) r.para.put("schno", api.role(t).get("schno"));
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/r/list")) return list(api, r.para, t);
        // the caller's school's audience: its own departments and classes; its own approval setting
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/r/audience-options") && t != null) return Api.json(200, List.of(audienceOptions(api, Json.text(api.role(t).get("schno")))));
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/r/current-context") && t != null) {
            Map<String, Object> mine = context(api, t);
            return Api.json(200, mine.isEmpty() ? List.of() : List.of(mine));
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement-setting/r/approval-setting") && t != null) r.para.put("schno", api.role(t).get("schno"));
        if (p.startsWith("b/msgpush2/") && p.matches(".*/announcement/body/(read|sign)") && t != null) {
            // a read or a sign is the caller's own, kept per account with its time
            String uuid = Api.str(r.para.get("uuid"));
            Map<String, Object> mine = receipt(api, uuid, t.account);
            if (mine == null) mine = api.insert("announcement_receipt", Api.map("uuid", uuid, "account", t.account));
            mine.putIfAbsent(p.endsWith("/read") ? "readTime" : "signTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            return Api.json(200, Api.map("uuid", uuid, "value", 1L, "code", "200"));
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/r/detail") && t != null) {
            // the announcement with the caller's own sign, where it asks for signs (has a signStatus), and whether the caller manages it
            for (Map<String, Object> row : api.rows("announcement")) {
                if (!uuid(r.para).equals(Json.text(row.get("uuid")))) continue;
                Map<String, Object> out = new LinkedHashMap<>(row);
                Map<String, Object> mine = receipt(api, uuid(r.para), t.account);
                if (row.containsKey("signStatus")) out.put("signStatus", mine != null && mine.containsKey("signTime") ? "1" : "0");
                // its sender and an admin manage it (edit, resend, statistics)
                out.put("canManage", api.select("current-context", Api.map("account", t.account)).stream().map(c -> (Map<?, ?>) c)
                        .anyMatch(c -> "ADMIN".equals(Json.text(c.get("role"))) || Json.text(row.get("senderUuid")).equals(Json.text(c.get("personUuid")))));
                return Api.json(200, List.of(out));
            }
            return null;
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/r/recipients") && t != null) {
            for (Map<String, Object> row : api.rows("announcement")) {
                if (uuid(r.para).equals(Json.text(row.get("uuid")))) return Api.json(200, recipients(api, t, row));
            }
            return Api.json(200, List.of());
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/body/click")) {
            // a view adds one to the announcement's click count, then the read is stored as the generic rules do
            for (Map<String, Object> row : api.rows("announcement")) {
                if (Api.str(r.para.get("uuid")).equals(Json.text(row.get("uuid")))) {
                    row.put("clickCount", Long.parseLong("0" + Json.text(row.get("clickCount"))) + 1);
                }
            }
            return null;
        }
        if (p.startsWith("b/msgpush2/") && p.matches(".*/announcement/body/(approve|reject)")) {
            // a review sets the status the lists read (a return with its reason)
            if (p.endsWith("/approve")) r.para.put("approvalStatus", "APPROVED");
            if (p.endsWith("/reject")) r.para.put("approvalStatus", "REJECTED");
            if (p.endsWith("/reject")) r.para.put("rejectReason", r.para.get("reason"));
            return null;
        }
        if (p.startsWith("b/msgpush2/") && p.matches(".*/announcement-setting/c/(category|level)/body/save")) {
            // a new category or level is in use from the start, as the seeded ones are
            r.para.put("status", "ACTIVE");
            return null;
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement-setting/u/approval-setting/body/save")) {
            // the school's one setting row takes the sent values; the answer is the saved setting
            Map<String, Object> row = setting(api, t);
            if (row == null) row = api.insert("approval-setting", Api.map("schno", api.role(t).get("schno")));
            for (String key : List.of("requiresApprovalForEditor", "isPinnedSettingEnabled", "externalWeb")) {
                if (r.para.containsKey(key)) row.put(key, r.para.get(key));
            }
            return Api.json(200, row);
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement-setting/r/external-web/embed-url")) {
            // the school's external page for the chosen department, category and mode, once the external web is on
            Map<String, Object> mine = setting(api, t);
            Map<?, ?> web = mine != null && mine.get("externalWeb") instanceof Map ? (Map<?, ?>) mine.get("externalWeb") : Map.of();
            String schno = t == null ? "" : api.select("current-context", Api.map("account", t.account)).stream().map(c -> Json.text(((Map<?, ?>) c).get("schno"))).findFirst().orElse("");
            String url = !Boolean.TRUE.equals(web.get("enabled")) ? "" : r.base + "msgpush2/embed?schno=" + schno + "&dept=" + enc(r.para.get("dept"))
                    + "&category=" + enc(r.para.get("category")) + "&mode=" + enc(r.para.get("mode")) + "&size=" + Json.text(web.get("pageSize"));
            return Api.json(200, Api.map("url", url));
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/body/upload-token")) {
            // a token to upload one file under (open/file/u/<token>), kept with the file's name
            Map<String, Object> up = api.insert("announcement_upload", Api.map("token", java.util.UUID.randomUUID().toString(), "name", r.para.get("fileName")));
            return Api.json(200, Api.map("token", up.get("token")));
        }
        if (p.startsWith("b/msgpush2/") && p.endsWith("/announcement/body/save") && r.para.get("attachmentUploadTokens") instanceof List) {
            // the kept attachments and the files uploaded under the sent tokens are the announcement's attachments
            List<Object> attachments = new ArrayList<>();
            List<?> keep = r.para.get("keepAttachmentUuids") instanceof List ? (List<?>) r.para.get("keepAttachmentUuids") : List.of();
            for (Map<String, Object> row : api.rows("announcement")) {
                if (Api.str(r.para.get("uuid")).equals(Json.text(row.get("uuid"))) && row.get("attachments") instanceof List) {
                    for (Object a : (List<?>) row.get("attachments")) if (keep.contains(((Map<?, ?>) a).get("uuid"))) attachments.add(a);
                }
            }
            for (Object token : (List<?>) r.para.get("attachmentUploadTokens")) {
                for (Map<String, Object> up : api.rows("announcement_upload")) {
                    if (token.equals(up.get("token"))) attachments.add(Api.map("uuid", token, "name", up.get("name"), "downloadToken", token));
                }
            }
            r.para.put("attachments", attachments);
            // a new announcement waits for review when the school's setting asks it of an editor (an admin and a homeroom editor never wait)
            if (p.endsWith("/c/announcement/body/save") && t != null) {
                Map<String, Object> me = context(api, t);
                boolean exempt = List.of("ADMIN", "EDITOR_HOMEROOM").contains(Json.text(me.get("role")));
                Map<String, Object> mine = setting(api, t);
                boolean review = mine != null && Boolean.TRUE.equals(mine.get("requiresApprovalForEditor"));
                r.para.put("approvalStatus", !exempt && review ? "PENDING" : "NO_REVIEW_NEEDED");
                // the sender is the caller, now
                if (!me.isEmpty()) r.para.putAll(Api.map("senderName", me.get("name"), "senderUnit", me.get("deptName"), "senderUuid", me.get("personUuid")));
                r.para.put("senderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            }
            return null;
        }
        if (t == null) return null;
        String method = Api.str(r.para.get("method"));
        if (p.equals("web-clm2/service/oauth_data/hmrply/insert") && Api.present(r.para.get("hmbook_id"))) {
            // a read or a sign is the caller's, at this time
            Map<String, Object> row = api.insert("web-clm2/hmrply", r.para);
            row.put("account", t.account);
            row.put("time", now());
            return Api.json(200, Api.value(1, row.get("id")));
        }
        if (p.equals("web-clm2/service/oauth_data/hmrply/select") && method.equals("getAnnsignList")) return Api.json(200, Api.ok(signList(api, t, r.para), null));
        if (!p.startsWith(HMBOOK)) return null;
        String op = p.substring(HMBOOK.length());
        Map<String, Object> para = r.para;
        if (op.equals("select") && method.equals("getAnnpushList")) {
            // the target groups the stored extra row lists, and how many wait for approval, counted
            Map<String, Object> extra = new LinkedHashMap<>();
            for (Map<String, Object> row : api.rows("extra")) {
                if ("hmbook".equals(Json.text(row.get("resource"))) && method.equals(Json.text(row.get("method")))) extra.putAll(row);
            }
            extra.remove("resource");
            extra.remove("method");
            long waiting = 0;
            for (Map<String, Object> row : api.rows("annpush")) {
                if ("2".equals(Json.text(row.get("status"))) && ours(api, t, row)) waiting++;
            }
            extra.put("unapprove_count", waiting);
            return Api.json(200, Api.ok(box(api, t, para), extra));
        }
        if (op.equals("select") && method.equals("getAnnpushDetail")) {
            Map<String, Object> row = byId(api, para.get("id"));
            return Api.json(200, Api.ok(row == null ? List.of() : List.of(mine(api, t.account, row)), null));
        }
        if (op.equals("select") && method.equals("getApproveList")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : api.rows("annpush")) {
                if ("2".equals(Json.text(row.get("status"))) && ours(api, t, row)) out.add(row);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (op.equals("update") && method.equals("approve")) {
            Map<String, Object> row = byId(api, para.get("id"));
            if (row == null || !ours(api, t, row)) throw new Api.Fail(404, "0x1404: 查無此公告");
            row.put("status", "1".equals(Api.str(para.get("approve_result"))) ? "1" : "3");
            row.put("approve_result", para.get("approve_result"));
            row.put("approvename", api.account(t.account).get("name"));
            row.put("approvetime", now());
            if ("1".equals(Json.text(row.get("status")))) notifyAudience(api, school(api, Json.text(row.get("appteaid"))), row);
            return Api.json(200, Api.value(1, row.get("id")));
        }
        if (method.equals("resendNotify") && byId(api, para.get("id")) != null) {
            // a resend of the announcement's notice (0 to all, 1 to those who haven't read it)
            Map<String, Object> row = byId(api, para.get("id"));
            row.put("sendTag", para.get("sendTag"));
            row.put("resendtime", now());
            return Api.json(200, Api.value(1, row.get("id")));
        }
        // an announcement push (msglib 01, or 02 a club's) or an edit of one; the contact book's own writes stay generic
        boolean annpush = List.of("01", "02").contains(Api.str(para.get("msglib")))
                || !Api.present(para.get("msglib")) && byId(api, para.get("id")) != null && api.rows("hmbook").stream().noneMatch(row -> Json.text(para.get("id")).equals(Json.text(row.get("id"))));
        if (op.equals("update") && method.isEmpty() && annpush) {
            return Api.json(200, Api.value(1, send(api, t, para).get("id")));
        }
        if (op.equals("delete") && annpush) {
            Map<String, Object> row = byId(api, para.get("id"));
            api.rows("annpush").remove(row);
            return Api.json(200, Api.value(1, row.get("id")));
        }
        return null;
    }

    /** msgpush2's list of the caller's school, newest first, with the request's filters applied; the CLASS tab holds what was pushed to the caller's class. */
    private static Api.Reply list(Api api, Map<String, Object> para, Api.Token t) {
        String status = Api.str(para.get("approvalStatus"));
        List<String> statuses = status.equals("VISIBLE") ? List.of("APPROVED", "NO_REVIEW_NEEDED") : List.of(status);
        String keyword = Api.str(para.get("keyword"));
        String category = Api.str(para.get("category"));
        String level = Api.str(para.get("level"));
        // dates as dates: yyyyMMdd as typed and the rows' yyyy-MM-dd compare by their digits
        String from = Api.str(para.get("dateFrom")).replaceAll("\\D", "");
        String to = Api.str(para.get("dateTo")).replaceAll("\\D", "");
        List<String> classCodes = "CLASS".equals(Api.str(para.get("tab"))) ? classCodes(api, t) : null;
        String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("announcement")) {
            // the caller's school's own: its sender's
            if (t != null && api.select("current-context", Api.map("personUuid", row.get("senderUuid"))).stream().noneMatch(c -> schno.equals(Json.text(((Map<?, ?>) c).get("schno"))))) continue;
            String day = Json.text(row.get("startDate")).replaceAll("\\D", "");
            day = day.substring(0, Math.min(8, day.length()));
            if (classCodes != null && java.util.Collections.disjoint(classCodes, Api.texts(row.get("pushAudienceKeys")))) continue;
            if ("PUSH_TARGET_ONLY".equals(Json.text(row.get("visibilityScope"))) && !seesTargetOnly(api, t, row)) continue;
            if (!status.isEmpty() && !statuses.contains(Json.text(row.get("approvalStatus")))) continue;
            if (!keyword.isEmpty() && !(Json.text(row.get("title")) + Json.text(row.get("content"))).contains(keyword)) continue;
            if (!category.isEmpty() && !Api.texts(row.get("categories")).contains(category)) continue;
            if (!level.isEmpty() && !level.equals(Json.text(row.get("level")))) continue;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            out.add(row);
        }
        // newest first, as the list's date headers expect
        out.sort((a, b) -> Json.text(((Map<?, ?>) b).get("startDate")).compareTo(Json.text(((Map<?, ?>) a).get("startDate"))));
        if (Api.present(para.get("page")) || Api.present(para.get("size"))) {
            return Api.json(200, Api.map("content", out, "totalElements", (long) out.size()));
        }
        return Api.json(200, out);
    }

    /** Whether the caller sees a 限推播對象 announcement: its sender, an admin, or one of its announcementAudienceKeys. */
    private static boolean seesTargetOnly(Api api, Api.Token t, Map<String, Object> ann) {
        if (t == null) return false;
        for (Object c : api.select("current-context", Api.map("account", t.account))) {
            if ("ADMIN".equals(Json.text(((Map<?, ?>) c).get("role"))) || Json.text(ann.get("senderUuid")).equals(Json.text(((Map<?, ?>) c).get("personUuid")))) return true;
        }
        Map<String, String> types = Map.of("sch", "TEACHER", "par", "PARENT", "std", "STUDENT");
        for (Object o : (List<?>) api.account(t.account).getOrDefault("roles", List.of())) {
            Map<?, ?> role = (Map<?, ?>) o;
            if (types.containsKey(Json.text(role.get("role"))) && reaches(api, Api.texts(ann.get("announcementAudienceKeys")), types.get(Json.text(role.get("role"))), t.account, role)) return true;
        }
        return false;
    }

    /** The audience codes of the caller's class (its parents' and students'), or of every class when the caller has none. */
    private static List<String> classCodes(Api api, Api.Token t) {
        Map<String, Object> role = t == null ? Map.of() : api.tutored(api.role(t));
        String cls = t == null ? "" : Json.text(context(api, t).get("classUuid"));
        if (cls.isEmpty()) cls = Json.text(role.getOrDefault("stdclsno", role.get("pro_classid")));
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) audienceOptions(api, Json.text(role.get("schno"))).get("classes")) {
            Map<?, ?> c = (Map<?, ?>) o;
            if (cls.isEmpty() || cls.equals(Json.text(c.get("uuid")))) out.addAll(List.of(Json.text(c.get("parentGroupCode")), Json.text(c.get("studentGroupCode"))));
        }
        return out;
    }

    /**
     * The caller's 訊息推播 context: his stored row (a staff member without one is given one, a viewer's, from his
     * staff row); a staff role's class is the one he tutors (Api.tutored: the class row's teaid), whose tutor is its
     * homeroom editor (an admin or an editor stays one), and a role that came with a class he no longer tutors is a viewer's.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> context(Api api, Api.Token t) {
        Map<String, Object> role = api.tutored(api.role(t));
        boolean staff = "sch".equals(Json.text(role.get("role"))) && Api.present(role.get("teaid"));
        List<Object> stored = api.select("current-context", Api.map("account", t.account));
        for (Object o : stored.isEmpty() && staff ? api.select("staff", Api.map("schno", role.get("schno"), "teaid", role.get("teaid"))) : List.of()) {
            Map<?, ?> s = (Map<?, ?>) o;
            Object dept = api.select("dept_list", Api.map("schno", s.get("schno"), "dept_id", s.get("deptid"))).stream().map(d -> (Object) ((Map<?, ?>) d).get("dept_name")).findFirst().orElse("");
            stored = List.of(api.insert("current-context", Api.map("account", t.account, "role", "VIEWER", "name", s.get("name"), "personUuid", s.get("uuid"),
                    "deptName", dept, "className", "", "classUuid", "", "schno", s.get("schno"))));
        }
        Map<String, Object> c = stored.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) stored.get(0));
        String cls = Json.text(role.get("pro_classid"));
        if (staff && !cls.equals(Json.text(c.get("classUuid")))) {
            // an admin stays one, and so does an editor given a class (a tutor who is an editor, as 海濱國中's)
            if (!"ADMIN".equals(Json.text(c.get("role"))) && (cls.isEmpty() || !"EDITOR".equals(Json.text(c.get("role"))))) c.put("role", cls.isEmpty() ? "VIEWER" : "EDITOR_HOMEROOM");
            c.putAll(Api.map("classUuid", cls, "className", role.get("pro_classname")));
        }
        return c;
    }

    /**
     * The accounts of the caller's school that a published announcement was pushed to (its
     * pushAudienceKeys), once for each user type it reaches them as, with each account's own read and sign.
     */
    private static List<Object> recipients(Api api, Api.Token t, Map<String, Object> ann) {
        List<Object> out = new ArrayList<>();
        if (!List.of("APPROVED", "NO_REVIEW_NEEDED").contains(Json.text(ann.get("approvalStatus")))) return out;
        List<String> keys = Api.texts(ann.get("pushAudienceKeys"));
        String schno = Json.text(api.role(t).get("schno"));
        Map<String, String> types = Map.of("sch", "TEACHER", "par", "PARENT", "std", "STUDENT");
        for (Map<String, Object> acc : api.rows("account")) {
            java.util.Set<String> reached = new java.util.LinkedHashSet<>();
            for (Object o : (List<?>) acc.getOrDefault("roles", List.of())) {
                Map<?, ?> role = (Map<?, ?>) o;
                String type = types.get(Json.text(role.get("role")));
                if (type != null && schno.equals(Json.text(role.get("schno"))) && reaches(api, keys, type, Json.text(acc.get("account")), role)) reached.add(type);
            }
            Map<String, Object> mine = receipt(api, Json.text(ann.get("uuid")), Json.text(acc.get("account")));
            String read = mine == null ? "" : Json.text(mine.getOrDefault("readTime", mine.get("signTime")));
            String signed = mine == null ? "" : Json.text(mine.get("signTime"));
            for (String type : reached) {
                out.add(Api.map("name", acc.get("name"), "userType", type, "read", !read.isEmpty(), "readTime", read, "signed", !signed.isEmpty(), "signTime", signed));
            }
        }
        return out;
    }

    /** Whether the keys reach this role: all of its kind, the teacher's department, the parent's or student's class. */
    private static boolean reaches(Api api, List<String> keys, String type, String account, Map<?, ?> role) {
        if (keys.contains("ALL_" + type)) return true;
        // a teacher's department is his staff row's (deptid, the school's dept_list)
        for (Object s : api.select("staff", Api.map("schno", role.get("schno"), "teaid", role.get("teaid")))) {
            if (type.equals("TEACHER") && Api.present(role.get("teaid")) && keys.contains("DEPT_" + Json.text(((Map<?, ?>) s).get("deptid")))) return true;
        }
        Map<String, Object> options = audienceOptions(api, Json.text(role.get("schno")));
        for (Object o : (List<?>) options.get("classes")) {
            Map<?, ?> c = (Map<?, ?>) o;
            String code = Json.text(c.get(type.equals("PARENT") ? "parentGroupCode" : "studentGroupCode"));
            if (!type.equals("TEACHER") && keys.contains(code) && Json.text(c.get("uuid")).equals(Json.text(role.get("stdclsno")))) return true;
        }
        return false;
    }

    /** A school's push audience: its teachers and parents, its departments (dept_list) and its classes (bascls). */
    private static Map<String, Object> audienceOptions(Api api, String schno) {
        List<Object> departments = new ArrayList<>();
        for (Map<String, Object> d : api.rows("dept_list")) {
            if (schno.equals(Json.text(d.get("schno")))) departments.add(Api.map("groupCode", "DEPT_" + d.get("dept_id"), "label", d.get("dept_name")));
        }
        List<Object> classes = new ArrayList<>();
        for (Map<String, Object> c : api.rows("bascls")) {
            String cls = Json.text(c.get("classid"));
            if (schno.equals(Json.text(c.get("schno")))) classes.add(Api.map("uuid", cls, "className", c.get("classname"), "yearDigit", c.get("classlib"),
                    "parentGroupCode", "CLASS_" + cls + "_PARENT", "studentGroupCode", "CLASS_" + cls + "_STUDENT"));
        }
        return Api.map("schoolWide", List.of(Api.map("groupCode", "ALL_TEACHER", "label", "全校教師"), Api.map("groupCode", "ALL_PARENT", "label", "全校家長")),
                "departments", departments, "positions", List.of(), "grades", List.of(), "classes", classes);
    }

    /** The caller's school's msgpush2 approval setting (null when it has none). */
    private static Map<String, Object> setting(Api api, Api.Token t) {
        String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
        return api.rows("approval-setting").stream().filter(row -> schno.equals(Json.text(row.get("schno")))).findFirst().orElse(null);
    }

    /** An account's read and sign of a msgpush2 announcement (null before either). */
    private static Map<String, Object> receipt(Api api, String uuid, String account) {
        for (Map<String, Object> row : api.rows("announcement_receipt")) {
            if (uuid.equals(Json.text(row.get("uuid"))) && account.equals(Json.text(row.get("account")))) return row;
        }
        return null;
    }

    /** The uuid a msgpush2 read names: o=_b_<the uuid in base64url>, else the uuid sent. */
    private static String uuid(Map<String, Object> para) {
        String o = Api.str(para.get("o"));
        return o.startsWith("_b_") ? new String(java.util.Base64.getUrlDecoder().decode(o.substring(3).trim()), java.nio.charset.StandardCharsets.UTF_8) : Api.str(para.get("uuid"));
    }

    /**
     * The caller's box: recv (the published announcements made now or before to an audience the caller is in, with the caller's
     * read and sign), send (those the caller made, whatever their status), actmang (a lesson
     * teacher's club pushes).
     */
    private static List<Object> box(Api api, Api.Token t, Map<String, Object> para) {
        String type = Api.str(para.get("type"));
        String teaid = Json.text(api.role(t).get("teaid"));
        String now = now();
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("annpush")) {
            boolean club = "02".equals(Json.text(row.get("msglib")));
            boolean keep;
            if (type.equals("send")) keep = !club && teaid.equals(Json.text(row.get("appteaid")));
            else if (type.equals("actmang")) keep = club && Api.str(para.get("teaid")).equals(Json.text(row.get("appteaid")));
            else keep = !club && "1".equals(Json.text(row.get("status"))) && Json.text(row.get("apptime")).compareTo(now) <= 0
                    && audience(api, school(api, Json.text(row.get("appteaid"))), Json.text(row.get("sendto"))).stream().anyMatch(one -> t.account.equals(Json.text(one[0].get("account"))));
            if (keep) out.add(mine(api, t.account, row));
        }
        return out;
    }

    /** The row with the account's read time and sign time. */
    private static Map<String, Object> mine(Api api, String account, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("readtime", "");
        out.put("signtime", "");
        for (Map<String, Object> reply : api.rows("web-clm2/hmrply")) {
            if (!account.equals(Json.text(reply.get("account"))) || !Json.text(row.get("id")).equals(Json.text(reply.get("hmbook_id")))) continue;
            if ("1".equals(Json.text(reply.get("parread"))) || "1".equals(Json.text(reply.get("parsign")))) out.put("readtime", reply.get("time"));
            if ("1".equals(Json.text(reply.get("parsign")))) out.put("signtime", reply.get("time"));
        }
        return out;
    }

    private static Map<String, Object> byId(Api api, Object id) {
        for (Map<String, Object> row : api.rows("annpush")) {
            if (Api.present(id) && Json.text(id).equals(Json.text(row.get("id")))) return row;
        }
        return null;
    }

    /**
     * A new announcement from the caller (an edit when it names its id): sent now or at the
     * reserved time, published (its audience's messages) unless it waits for approval. A club or
     * lesson push makes a message for its teachers too.
     */
    private static Map<String, Object> send(Api api, Api.Token t, Map<String, Object> para) {
        Map<String, Object> row = byId(api, para.get("id"));
        if (row != null) {
            for (Map.Entry<String, Object> e : para.entrySet()) {
                if (!e.getKey().equals("access_token") && !e.getKey().equals("id")) row.put(e.getKey(), e.getValue());
            }
            return row;
        }
        row = api.insert("annpush", para);
        row.putIfAbsent("status", "1");
        row.put("appname", api.account(t.account).get("name"));
        row.put("appteaid", Json.text(api.role(t).get("teaid")));
        row.put("con_time", now());
        row.put("apptime", Api.str(para.get("date")) + (Api.present(para.get("hmtime")) ? Api.str(para.get("hmtime")) + "00" : now().substring(8)));
        if ("1".equals(Json.text(row.get("status")))) notifyAudience(api, Json.text(api.role(t).get("schno")), row);
        if ("02".equals(Api.str(para.get("msglib")))) {
            for (String group : Api.str(para.get("sendto")).split(",")) {
                for (Map<String, Object> lesson : api.rows("schedule")) {
                    if (group.isEmpty() || !Json.text(lesson.get("group_key")).startsWith(group + "_")) continue;
                    api.insert("appmessage", Api.map("title", "社團推播：" + lesson.get("name") + "（" + para.get("content") + "）",
                            "sms_title", "社團推播：" + lesson.get("name"), "sms_cont", para.get("content"), "body", para.get("content"), "revrole", "sch",
                            "revteaid", lesson.get("teaid"), "recipient", teacher(api, Json.text(lesson.get("teaid"))),
                            "is_read", "0", "sms_schsnd", now(), "send_time", shown(now()),
                            "rawdata", "{\"module\":\"web-annpush\",\"action\":\"clublist\",\"actionname\":\"查看社團推播\"}"));
                }
            }
        }
        return row;
    }

    /**
     * The accounts and roles at this school that the sendto groups name: ALLTEA its staff, ALLPAR its
     * parents, C&lt;clsno&gt; that class's parents and students, lsn_&lt;clsno&gt;_&lt;n&gt; (a lesson) that class's
     * parents, clb_&lt;clbno&gt; (a club) the parents of its members (clbmeb).
     */
    private static List<Map<?, ?>[]> audience(Api api, String schno, String sendto) {
        List<String> groups = List.of(sendto.split(","));
        List<Map<?, ?>[]> out = new ArrayList<>();
        for (Map<String, Object> acc : api.rows("account")) {
            for (Object o : acc.get("roles") instanceof List ? (List<?>) acc.get("roles") : List.of()) {
                Map<?, ?> role = (Map<?, ?>) o;
                String kind = Json.text(role.get("role"));
                boolean named = groups.contains("ALLTEA") && kind.equals("sch") || groups.contains("ALLPAR") && kind.equals("par")
                        || !kind.equals("sch") && groups.contains("C" + Json.text(role.get("stdclsno")))
                        || kind.equals("par") && groups.stream().anyMatch(g -> g.startsWith("lsn_" + Json.text(role.get("stdclsno")) + "_"))
                        || kind.equals("par") && api.rows("clbmeb").stream().anyMatch(m -> groups.contains("clb_" + Json.text(m.get("clbno"))) && Json.text(m.get("stdid")).equals(Json.text(role.get("stdid"))));
                if (named && schno.equals(Json.text(role.get("schno")))) out.add(new Map<?, ?>[] {acc, role});
            }
        }
        return out;
    }

    /** An announcement's statistics: each of its audience with their read and sign; with teaid, the caller's own. */
    private static List<Object> signList(Api api, Api.Token t, Map<String, Object> para) {
        Map<String, Object> row = byId(api, para.get("hmbook_id"));
        List<Object> out = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        if (row == null) return out;
        List<Map<?, ?>[]> who = Api.present(para.get("teaid")) ? List.<Map<?, ?>[]>of(new Map<?, ?>[] {api.account(t.account), api.role(t)})
                : audience(api, Json.text(api.role(t).get("schno")), Json.text(row.get("sendto")));
        for (Map<?, ?>[] one : who) {
            if (seen.contains(one[0].get("account"))) continue;
            seen.add(one[0].get("account"));
            Map<String, Object> status = mine(api, Json.text(one[0].get("account")), row);
            out.add(Api.map("name", one[0].get("name"), "readtime", status.get("readtime"), "signtime", status.get("signtime"), "hmrply", status.get("signtime"),
                    "read", Api.present(status.get("readtime")) ? "1" : "0", "sign", Api.present(status.get("signtime")) ? "1" : "0"));
        }
        return out;
    }

    /**
     * A published announcement: a 訊息中心 message for each of its recipients, whose action opens its detail,
     * sent at its reserved time (reserve_time: the message hub shows it from then on).
     */
    private static void notifyAudience(Api api, String schno, Map<String, Object> row) {
        String at = Json.text(row.get("apptime")).compareTo(now()) > 0 ? Json.text(row.get("apptime")) : now();
        String title = "公告推播：" + (Api.present(row.get("title")) ? Json.text(row.get("title")) : Json.text(row.get("content")));
        for (Map<?, ?>[] one : audience(api, schno, Json.text(row.get("sendto")))) {
            Map<String, Object> message = api.insert("appmessage", Api.map("title", title, "sms_title", title, "sms_cont", row.get("content"), "body", row.get("content"),
                    "revrole", one[1].get("role"), "recipient", one[0].get("identity"), "is_read", "0", "sms_schsnd", at, "send_time", shown(at), "reserve_time", at,
                    "rawdata", "{\"module\":\"web-annpush\",\"action\":\"detail\",\"history_table_id\":" + row.get("id") + ",\"actionname\":\"查看公告\"}"));
            if ("par".equals(one[1].get("role"))) message.put("revstdid", one[1].get("stdid"));
        }
    }

    /** The identity (a message's recipient) of the teacher with this teaid. */
    @SuppressWarnings("unchecked")
    private static String teacher(Api api, String teaid) {
        for (Map<String, Object> acc : api.rows("account")) {
            if (!(acc.get("roles") instanceof List)) continue;
            for (Object role : (List<Object>) acc.get("roles")) {
                if (role instanceof Map && teaid.equals(Json.text(((Map<String, Object>) role).get("teaid")))) return Json.text(acc.get("identity"));
            }
        }
        return "";
    }

    /** Whether an annpush was sent from the caller's school. */
    private static boolean ours(Api api, Api.Token t, Map<String, Object> row) {
        return Json.text(api.role(t).get("schno")).equals(school(api, Json.text(row.get("appteaid"))));
    }

    /** The school of the staff member with this teaid (an annpush's sender). */
    private static String school(Api api, String teaid) {
        for (Map<String, Object> acc : api.rows("account")) {
            for (Object role : acc.get("roles") instanceof List ? (List<?>) acc.get("roles") : List.of()) {
                if (teaid.equals(Json.text(((Map<?, ?>) role).get("teaid")))) return Json.text(((Map<?, ?>) role).get("schno"));
            }
        }
        return "";
    }

    private static String enc(Object v) {
        return java.net.URLEncoder.encode(Api.str(v), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** A yyyyMMddHHmmss time as 訊息中心 shows it: yyyy-MM-dd HH:mm. */
    private static String shown(String time) {
        return time.replaceFirst("(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)\\d*", "$1-$2-$3 $4:$5");
    }
}
