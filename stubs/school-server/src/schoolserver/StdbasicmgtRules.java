// Stand-in for the school's web API: the student records part's own rules (stdbasicmgt), where the generic ones fall short.
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Student records: the class counts, the ID check of a new student, a student's save, one student's emergency contacts,
 * a parent's registration waiting for the tutor's review (its message, the review list and the review), and a
 * parent's refund account (the child's, read and applied for with its passbook photo).
 */
@SuppressWarnings("unchecked")
final class StdbasicmgtRules implements Rules {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVXYWZIO";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/clsno/select")) return Api.json(200, Api.ok(classes(api, r.para, t), null));
        if (p.startsWith("b/stdmod/") && (p.endsWith("/stdmod/getAllByScope") || p.endsWith("/stdmod/newEnrolleeList"))) return paged(r, records(api, r, t));
        if (p.contains("/bascls/query_clslist_all/")) return Api.json(200, classList(api, p, t));
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/stdbasic/select") && (Api.str(r.para.get("method")).equals("keySearch")
                || Api.str(r.para.get("method")).isEmpty() && Api.present(r.para.get("clsno")) && Api.present(r.para.get("app")))) {
            // a keyword search, or a class's roster (no keyword): with whether a parent uses the app
            return Api.json(200, Api.ok(search(api, r.para, t), null));
        }
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/stdbasic/select") && Api.str(r.para.get("method")).matches("(country|city)_option")) {
            return Api.json(200, Api.ok(areas(api, Api.str(r.para.get("method")).startsWith("city") ? Api.str(r.para.get("country")) : null), null));
        }
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/stdmem/select") && Api.str(r.para.get("method")).equals("detail")) {
            // a student's emergency contacts: the id is the record's id (the header's "id"), the contacts name the student's stdid
            Map<String, Object> std = student(api, "id", Api.str(r.para.get("id")));
            return Api.json(200, Api.ok(std == null ? List.of() : api.select("stdmem", Api.map("stdid", std.get("stdid"))), null));
        }
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/stdbasic/select") && Api.str(r.para.get("method")).equals("detail") && t != null && child(api, t) != null) {
            // a parent's read of the record (its stdid is the parent's own id): the caller's child, when it is the one asked for
            Map<String, Object> std = child(api, t);
            return Api.json(200, Api.ok(Json.text(std.get("idno_plain")).equals(Api.str(r.para.get("idno_plain"))) ? List.of(std) : List.of(), null));
        }
        if (p.endsWith("web-stdcharge/service/oauth_data/refund_account/select") && !Api.present(r.para.get("stdno")) && t != null && child(api, t) != null) {
            // a parent's read names no student: the account of the caller's child
            Map<String, Object> std = child(api, t);
            return Api.json(200, Api.ok(api.select("refund_account", Api.map("stdno", std.get("stdno"))), null));
        }
        if (p.endsWith("web-stdcharge/service/oauth_data/refund_account/update") && t != null && refundStudent(api, r, t) != null) {
            return refundReview(api, r, refundStudent(api, r, t));
        }
        if (p.endsWith("web-stdcharge/service/oauth_upload/refund_account_parent_apply/parse") && t != null && refundStudent(api, r, t) != null) {
            return refundApply(api, r, t, refundStudent(api, r, t));
        }
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/app_register/update")) return registered(api, r, t);
        if (p.matches(".*web-stdbasicmgt/service/oauth_data/app_psreg/(update|select)") && Api.str(r.para.get("method")).matches("changeCustody|getChangeCustodyUser")) {
            return custody(api, r.para, t);
        }
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/app_psreg/select") && Api.str(r.para.get("method")).equals("getVerifyList")) {
            // the class's registrations that wait for the tutor's review
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : api.rows("app_psreg")) {
                if (!Json.text(row.get("schno")).equals(Api.str(r.para.get("schno"))) || !"0".equals(Json.text(row.get("status")))) continue;
                if (Api.present(r.para.get("classid")) && !Json.text(row.get("classid")).equals(Api.str(r.para.get("classid")))) continue;
                out.add(row);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (p.endsWith("web-stdbasicmgt/rest/service/AppPsreg") && Api.str(r.para.get("method")).equals("updateVerify")) {
            // the tutor's review (status 1 approves, 3 rejects) of the registration its student, parent and ID name
            long n = 0;
            for (Map<String, Object> row : api.rows("app_psreg")) {
                if (!Json.text(row.get("schno")).equals(Api.str(r.para.get("schno"))) || !Json.text(row.get("stdid")).equals(Api.str(r.para.get("stdid")))
                        || !Json.text(row.get("parrelid")).equals(Api.str(r.para.get("parrelid"))) || !Json.text(row.get("paridno")).equals(Api.str(r.para.get("paridno")))) continue;
                row.put("status", r.para.get("status"));
                row.put("verify_teaid", r.para.get("teaid"));
                row.put("verify_time", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
                n++;
            }
            return Api.json(200, Api.value(n, r.para.get("stdid")));
        }
        if (p.startsWith("b/stdmod/") && p.endsWith("/stdmod") && "POST".equals(r.method)) return transfer(api, r, t);
        if (!p.startsWith("b/stdmang/")) return null;
        if (p.endsWith("/student/check_idno")) {
            String idno = Api.str(r.para.get("idno")).trim().toUpperCase();
            return Api.json(200, List.of(Api.map("formatValid", validId(idno), "exists", student(api, "idno", idno) != null)));
        }
        if (p.endsWith("/stdmang001_01_m9_c1/r/table1")) return paged(r, roster(api, Api.str(r.para.get("classno")), t));
        // a move out, a move in, or graduates set as left (they leave their class)
        if (p.endsWith("/form1_body2_moveOutStdBtn") || p.endsWith("/form1_body1_comfirmMoveInBtn") || p.endsWith("/form1_body2_stdLeaveBtn")) {
            return Api.json(200, Api.map("value", move(api, r.para, p.endsWith("MoveInBtn") ? Api.str(r.para.get("classno")) : ""), "code", "200"));
        }
        if (p.endsWith("/student/modify_student")) return Api.json(200, List.of(save(api, r.para, t)));
        int at = p.indexOf("/stdmem/query_stdmem_single/stdid/");
        if (at > 0) {
            Map<String, Object> para = Api.map("stdid", p.substring(at + "/stdmem/query_stdmem_single/stdid/".length()));
            return Api.json(200, api.select("stdmem", para));
        }
        return null;
    }

    /**
     * A parent's app access, kept on the student's family record (stdparent: &lt;f|m|s|s2&gt;property "2" when suspended),
     * the one member the student (stdid_encode), name and phone name: changeCustody closes or opens it, getChangeCustodyUser
     * tells whether that phone is suspended.
     */
    private static Api.Reply custody(Api api, Map<String, Object> para, Api.Token t) {
        String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
        boolean change = Api.str(para.get("method")).equals("changeCustody");
        boolean close = "close".equals(Api.str(para.get("type")));
        long n = 0;
        boolean suspended = false;
        for (Map<String, Object> fam : api.rows("stdparent")) {
            if (!Json.text(fam.get("stdid")).equals(Api.str(para.get("stdid_encode"))) || !schno.isEmpty() && !schno.equals(Json.text(fam.get("schno")))) continue;
            for (String who : List.of("f", "m", "s", "s2")) {
                if (!Json.text(fam.get(who + "name")).equals(Api.str(para.get("parname"))) || !Json.text(fam.get(who + "gsm")).equals(Api.str(para.get("mobile")))) continue;
                if (change) fam.put(who + "property", close ? "2" : "");
                suspended |= "2".equals(Json.text(fam.get(who + "property")));
                n++;
            }
        }
        if (!change) return Api.json(200, Api.ok(List.of(), suspended ? Api.map("msg", "此手機號碼已註記為停權號碼，無法登入及註冊APP帳號。") : null));
        Map<String, Object> reply = Api.value(n, 0L);
        ((Map<String, Object>) reply.get("result")).put("extra", Api.map("is_normal_operation_success", n > 0, "is_close_option_opertaion_success", n > 0 && close));
        return Api.json(200, reply);
    }

    /**
     * A transfer record of a student (studentUuid): the record takes the student's school, name, ID, number and sex and
     * who made it; a student transferred out (modlib 2) leaves the class.
     */
    private static Api.Reply transfer(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> std = student(api, "uuid", Api.str(r.para.get("studentUuid")));
        if (std != null) {
            for (String k : List.of("schno", "name", "idno", "stdno", "sex")) r.para.put(k, std.get(k));
            Map<String, Object> account = t == null ? null : api.account(t.account);
            if (account != null) r.para.put("opUsername", account.get("user_name"));
            r.para.put("opTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
            r.para.put("stdmodUuid", java.util.UUID.randomUUID().toString());
        }
        Api.Reply reply = api.generic(r, t);
        if (std != null && "2".equals(Api.str(r.para.get("modlib")))) {
            std.put("year", "");
            std.put("classno", "");
            place(api, std);
        }
        return reply;
    }

    /** The record of the caller's child (a parent's role names it by stdid); null for other roles. */
    private static Map<String, Object> child(Api api, Api.Token t) {
        Map<String, Object> role = api.role(t);
        if (!"par".equals(Json.text(role.get("role")))) return null;
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (Json.text(row.get("stdid")).equals(Json.text(role.get("stdid"))) && Json.text(row.get("schno")).equals(Json.text(role.get("schno")))) return row;
        }
        return null;
    }

    /** Whose refund account is applied for: a parent's child, or for the school's staff its student whose record is open (stdno). */
    private static Map<String, Object> refundStudent(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> role = api.role(t);
        if ("par".equals(Json.text(role.get("role")))) return child(api, t);
        Map<String, Object> std = student(api, "stdno", Api.str(r.para.get("stdno")));
        return std != null && Json.text(std.get("schno")).equals(Json.text(role.get("schno"))) ? std : null;
    }

    /**
     * A refund account with its passbook photo: the file is kept as the generic rules keep an upload, and the
     * student's account (one a student) takes the sent bank, branch, number and holder, waiting for review.
     */
    private static Api.Reply refundApply(Api api, Api.Req r, Api.Token t, Map<String, Object> std) {
        Api.Reply reply = api.generic(r, t);
        Map<String, Object> account = null;
        for (Map<String, Object> row : api.rows("refund_account")) {
            if (Json.text(row.get("stdno")).equals(Json.text(std.get("stdno")))) account = row;
        }
        if (account == null) account = api.insert("refund_account", Api.map("schno", std.get("schno"), "clsno", std.get("clsno"), "stdno", std.get("stdno")));
        account.put("bank_no", r.para.get("bank_no"));
        account.put("bank_name", decode(r.para.get("bank_name")));
        account.put("branch_no", r.para.get("branch_no"));
        account.put("branch_name", decode(r.para.get("branch_name")));
        account.put("account", r.para.get("account"));
        account.put("acc_name", decode(r.para.get("account_name")));
        account.put("verify", "0");
        account.put("b64_acc_cover", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(r.fileBytes));
        return reply;
    }

    /**
     * A school's review of a student's refund account (action verify): his account takes the sent status (1 passed,
     * 3 returned); the request's action is no field of the account, so the account reads (action account_info) still find it.
     */
    private static Api.Reply refundReview(Api api, Api.Req r, Map<String, Object> std) {
        long changed = 0;
        for (Map<String, Object> row : api.rows("refund_account")) {
            if (!Json.text(row.get("stdno")).equals(Json.text(std.get("stdno")))) continue;
            row.put("verify", Api.str(r.para.get("verify")));
            changed++;
        }
        return Api.json(200, Api.value(changed, 0L));
    }

    private static String decode(Object v) {
        return java.net.URLDecoder.decode(Api.str(v), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * A parent's registration (the SMS code's step): once the generic rules made the parent, it waits for the class
     * tutor's review, and the tutor gets a 訊息中心 message whose action opens the review list.
     */
    private static Api.Reply registered(Api api, Api.Req r, Api.Token t) {
        int before = api.rows("parent").size();
        Api.Reply reply = api.generic(r, t);
        if (api.rows("parent").size() == before) return reply;
        Map<String, Object> parent = api.rows("parent").get(api.rows("parent").size() - 1);
        Map<String, Object> std = null;
        for (Map<String, Object> s : api.rows("student")) {
            if (Json.text(s.get("stdid")).equals(Json.text(parent.get("stdid"))) && Json.text(s.get("schno")).equals(Json.text(parent.get("schno")))) std = s;
        }
        if (std == null) return reply;
        Map<String, Object> account = api.account(Json.text(parent.get("phone")));
        String identity = account == null ? Json.text(parent.get("phone")) : Json.text(account.get("identity"));
        api.insert("app_psreg", Api.map("schno", std.get("schno"), "classid", std.get("classid"), "stdid", std.get("stdid"), "no", std.get("seatno"),
                "stdname", std.get("stdname"), "parrelid", parent.get("id"), "parname", parent.get("parname"), "paridno", identity,
                "parbirth", "", "parlibno", "", "phone", parent.get("phone"), "status", "0"));
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        for (Map<String, Object> c : api.rows("bascls")) {
            if (!Json.text(c.get("classid")).equals(Json.text(std.get("classid"))) || !Json.text(c.get("schno")).equals(Json.text(std.get("schno")))) continue;
            String tutor = tutorIdentity(api, Json.text(c.get("schno")), Json.text(c.get("teaid")));
            if (tutor.isEmpty()) continue;
            String body = parent.get("parname") + "申請綁定" + std.get("stdname") + "的帳號，請審核。";
            api.insert("appmessage", Api.map("recipient", tutor, "revrole", "sch", "title", "家長申請綁定", "sms_title", "家長申請綁定",
                    "sms_cont", body, "body", body, "is_read", "0", "sms_schsnd", now, "send_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()),
                    "rawdata", "{\"module\":\"web-stdbasicmgt\",\"action\":\"detail\",\"actionname\":\"前往審核\"}"));
        }
        return reply;
    }

    /** The identity (a message's recipient) of the school's teacher with this teaid. */
    private static String tutorIdentity(Api api, String schno, String teaid) {
        if (teaid.isEmpty()) return "";
        for (Map<String, Object> a : api.rows("account")) {
            if (!(a.get("roles") instanceof List)) continue;
            for (Object o : (List<Object>) a.get("roles")) {
                Map<String, Object> role = (Map<String, Object>) o;
                if ("sch".equals(Json.text(role.get("role"))) && schno.equals(Json.text(role.get("schno"))) && teaid.equals(Json.text(role.get("teaid")))) return Json.text(a.get("identity"));
            }
        }
        return "";
    }

    /** The national ID: a letter, 1 or 2, eight digits, and the weighted sum (the letter's code 10-35 first) a multiple of 10. */
    static boolean validId(String idno) {
        if (!idno.matches("[A-Z][12]\\d{8}")) return false;
        int code = LETTERS.indexOf(idno.charAt(0)) + 10;
        int sum = code / 10 + (code % 10) * 9;
        for (int i = 1; i < 9; i++) sum += (idno.charAt(i) - '0') * (9 - i);
        sum += idno.charAt(9) - '0';
        return sum % 10 == 0;
    }

    /**
     * The school's entry/exit records: by term (seyear, sesem, modlib "1" in / "2" out, kword in the name, ID or
     * student number) or by date range (moddate); a year's new enrollees are its records of entry (modlib "1").
     */
    private static List<Object> records(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> para = r.para;
        boolean enrollees = r.path.endsWith("/newEnrolleeList");
        boolean range = Api.str(para.get("scope")).equals("dateRange");
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        String kword = Api.str(para.get("kword"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("stdmod")) {
            if (!schno.equals(Json.text(row.get("schno")))) continue;
            String moddate = Json.text(row.get("moddate"));
            if (range) {
                if (moddate.compareTo(Api.str(para.get("moddateStart"))) < 0 || moddate.compareTo(Api.str(para.get("moddateEnd"))) > 0) continue;
            } else {
                if (!Json.text(row.get("seyear")).equals(Api.str(para.get("seyear")))) continue;
                if (!enrollees && !Json.text(row.get("sesem")).equals(Api.str(para.get("sesem")))) continue;
                if (!Json.text(row.get("modlib")).equals(enrollees ? "1" : Api.str(para.get("modlib")))) continue;
                if (!kword.isEmpty() && !(Json.text(row.get("name")) + " " + row.get("idno") + " " + row.get("stdno")).contains(kword)) continue;
            }
            out.add(row);
        }
        return out;
    }

    /** The address choices: the counties (country null), else that county's towns, as {no, name}. */
    private static List<Object> areas(Api api, String country) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows(country == null ? "country" : "city")) {
            if (country == null) out.add(Api.map("no", row.get("countryid"), "name", row.get("country")));
            else if (country.equals(Json.text(row.get("countryid")))) out.add(Api.map("no", row.get("city_id"), "name", row.get("city")));
        }
        return out;
    }

    /** The name of the address choice whose code is no: a county (country null), else that county's town; empty when none is. */
    private static String areaName(Api api, String country, Object no) {
        for (Object area : areas(api, country)) if (Json.text(((Map<?, ?>) area).get("no")).equals(Api.str(no))) return Json.text(((Map<?, ?>) area).get("name"));
        return "";
    }

    /**
     * keySearch: the school's students (of the class, when one is sent) whose name, ID, student number or class name
     * holds the keyword, each with whether a parent uses the app (app).
     */
    private static List<Object> search(Api api, Map<String, Object> para, Api.Token t) {
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        String keyword = Api.str(para.get("keyword")).trim();
        String clsno = Api.str(para.get("clsno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (!schno.equals(Json.text(row.get("schno"))) || !clsno.isEmpty() && !clsno.equals(Json.text(row.get("clsno")))) continue;
            String text = Json.text(row.get("name")) + " " + row.get("idno") + " " + row.get("stdno") + " " + row.get("classname");
            if (!text.contains(keyword)) continue;
            Map<String, Object> std = new LinkedHashMap<>(row);
            std.put("app", appUser(api, row) ? "1" : "0");
            out.add(std);
        }
        return out;
    }

    /** A parent of the student uses the app: a parent's account names the student, and its registration neither waits for review nor was refused. */
    private static boolean appUser(Api api, Map<String, Object> std) {
        for (Map<String, Object> a : api.rows("account")) {
            if (!(a.get("roles") instanceof List)) continue;
            boolean parent = false;
            for (Object o : (List<Object>) a.get("roles")) {
                Map<String, Object> role = (Map<String, Object>) o;
                parent |= "par".equals(Json.text(role.get("role"))) && Json.text(std.get("stdid")).equals(Json.text(role.get("stdid")))
                        && Json.text(std.get("schno")).equals(Json.text(role.get("schno")));
            }
            if (!parent) continue;
            boolean reviewed = true;
            for (Map<String, Object> reg : api.rows("app_psreg")) {
                if (Json.text(a.get("identity")).equals(Json.text(reg.get("paridno"))) && Json.text(std.get("stdid")).equals(Json.text(reg.get("stdid")))) {
                    reviewed &= "1".equals(Json.text(reg.get("status")));
                }
            }
            if (reviewed) return true;
        }
        return false;
    }

    /** A class's students of the term, each with its term record's uuid (stdsemUuid, derived from the stdid). */
    private static List<Object> roster(Api api, String classid, Api.Token t) {
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (!schno.equals(Json.text(row.get("schno"))) || !classid.equals(Json.text(row.get("clsno")))) continue;
            Map<String, Object> std = new LinkedHashMap<>(row);
            std.put("stdsemUuid", "stdsem-" + row.get("stdid"));
            out.add(std);
        }
        return out;
    }

    /** Moves the students the term records name out of their class (classid "") or into the class classid. */
    private static long move(Api api, Map<String, Object> para, String classid) {
        List<String> uuids = Api.texts(para.get("stdsemUuidList"));
        long n = 0;
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (!uuids.contains("stdsem-" + row.get("stdid"))) continue;
            row.put("year", classid.isEmpty() ? "" : classid.substring(0, classid.length() - 2));
            row.put("classno", classid.isEmpty() ? "" : classid.substring(classid.length() - 2));
            place(api, row);
            n++;
        }
        return n;
    }

    /** The class's id and name (and the roster's class name) follow the stored year and class number. */
    private static void place(Api api, Map<String, Object> row) {
        String classid = Api.str(row.get("year")) + Api.str(row.get("classno"));
        row.put("clsno", classid);
        row.put("classname", "");
        row.put("clsname", "");
        for (Map<String, Object> c : api.rows("bascls")) {
            if (classid.equals(Json.text(c.get("classid"))) && Json.text(c.get("schno")).equals(Api.str(row.get("schno")))) {
                row.put("classname", c.get("classname"));
                row.put("clsname", c.get("classname"));
            }
        }
    }

    private static Api.Reply paged(Api.Req r, List<Object> rows) {
        if (Api.present(r.para.get("page")) || Api.present(r.para.get("size"))) {
            return Api.json(200, Api.map("content", rows, "totalElements", (long) rows.size()));
        }
        return Api.json(200, rows);
    }

    /** …/query_clslist_all/seyear/Y/sesem/S: the school's classes of that term, students counted (boys, girls) and the tutor named. */
    private static List<Object> classList(Api api, String path, Api.Token t) {
        String[] s = path.split("/");
        String seyear = s.length > 3 && s[s.length - 4].equals("seyear") ? s[s.length - 3] : "";
        String sesem = s[s.length - 2].equals("sesem") ? s[s.length - 1] : "";
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : api.rows("bascls")) {
            if (!schno.equals(Json.text(c.get("schno"))) || !seyear.equals(Json.text(c.get("seyear"))) || !sesem.equals(Json.text(c.get("sesem")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(c);
            long all = 0;
            long boys = 0;
            long girls = 0;
            for (Map<String, Object> std : api.rows("stdbasic")) {
                if (!Json.text(std.get("clsno")).equals(Json.text(c.get("classid"))) || !schno.equals(Json.text(std.get("schno")))) continue;
                all++;
                if (Json.text(std.get("sex")).equals("1")) boys++;
                if (Json.text(std.get("sex")).equals("0")) girls++;
            }
            row.put("student", all);
            row.put("boys", boys);
            row.put("girls", girls);
            row.put("teaname", tutor(api, schno, Json.text(c.get("teaid"))));
            out.add(row);
        }
        return out;
    }

    private static String tutor(Api api, String schno, String teaid) {
        if (teaid.isEmpty()) return "";
        for (Map<String, Object> a : api.rows("account")) {
            if (!(a.get("roles") instanceof List)) continue;
            for (Object o : (List<Object>) a.get("roles")) {
                Map<String, Object> role = (Map<String, Object>) o;
                if (schno.equals(Json.text(role.get("schno"))) && teaid.equals(Json.text(role.get("teaid")))) return Json.text(a.get("name"));
            }
        }
        return "";
    }

    /** The school's classes (its bascls rows of the term), each with its grade (see grade), its tutor's name from staff and its students counted at read time (all, boys, girls). */
    private static List<Object> classes(Api api, Map<String, Object> para, Api.Token t) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        for (Map<String, Object> o : api.rows("bascls")) {
            if (t != null && (!Json.text(o.get("schno")).equals(Api.str(role.get("schno"))) || Api.present(role.get("seyear")) && !(Json.text(o.get("seyear")) + Json.text(o.get("sesem"))).equals(Api.str(role.get("seyear")) + Api.str(role.get("sesem"))))) continue;
            Map<String, Object> c = new LinkedHashMap<>(o);
            String year = grade(c);
            c.put("year", year);
            c.put("yearname", year.equals("0") ? "幼兒園" : year);
            c.put("teanames", "");
            for (Object s : api.select("staff", Api.map("schno", c.get("schno"), "teaid", c.get("teaid")))) {
                if (Api.present(c.get("teaid"))) c.put("teanames", ((Map<?, ?>) s).get("name"));
            }
            long all = 0;
            long app = 0;
            long boys = 0;
            long girls = 0;
            for (Map<String, Object> s : api.rows("stdbasic")) {
                if (!Json.text(s.get("clsno")).equals(Json.text(c.get("classid"))) || !Json.text(s.get("schno")).equals(Json.text(c.get("schno")))) continue;
                all++;
                if (Json.text(s.get("sex")).equals("1")) boys++;
                if (Json.text(s.get("sex")).equals("0")) girls++;
                if (appUser(api, s)) app++;
            }
            c.put("acnt", all);
            c.put("bcnt", boys);
            c.put("gcnt", girls);
            c.put("app_installed", app);
            c.put("app_notinstalled", all - app);
            out.add(c);
        }
        // grouped by grade, then class: the app heads each run of one grade
        out.sort((a, b) -> (Json.text(((Map<?, ?>) a).get("year")) + Json.text(((Map<?, ?>) a).get("classid"))).compareTo(Json.text(((Map<?, ?>) b).get("year")) + Json.text(((Map<?, ?>) b).get("classid"))));
        return out;
    }

    /** A class's grade as HR stored it: 幼兒園 ("0") for schtype 0, else its classlib (the grade the app reads, as the seeded classes hold it). */
    static String grade(Map<String, Object> c) {
        return Json.text(c.get("schtype")).equals("0") ? "0" : Json.text(c.get("classlib"));
    }

    /** Each pupil as the other parts name him: seat, grade, class id and ID under their names. */
    static List<Map<String, Object>> students(Api api) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : api.rows("stdbasic")) {
            Map<String, Object> row = new LinkedHashMap<>(s);
            row.putAll(Api.map("stdname", s.get("name"), "seatno", s.get("no"), "grade", s.get("year"), "seyear", s.get("year"),
                    "classcode", s.get("classno"), "classid", s.get("clsno"), "pid", s.get("idno")));
            out.add(row);
        }
        return out;
    }

    private static Map<String, Object> student(Api api, String field, String value) {
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (!value.isEmpty() && value.equalsIgnoreCase(Json.text(row.get(field)))) return row;
        }
        return null;
    }

    /** id -1 adds a student to the roster (in the chosen class, with a new stdid and a student number next to the school's last of its level); else the student whose stdid is the id changes. */
    private static Map<String, Object> save(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> fields = new LinkedHashMap<>(para);
        fields.remove("access_token");
        String id = Api.str(fields.remove("id"));
        Map<String, Object> row;
        if (id.equals("-1")) {
            if (student(api, "idno", Api.str(para.get("idno"))) != null) return Api.map("code", "409", "message", "此身分證字號已存在");
            long stdid = 0;
            for (Map<String, Object> s : api.rows("stdbasic")) {
                try {
                    stdid = Math.max(stdid, Long.parseLong(Json.text(s.get("stdid"))));
                } catch (NumberFormatException ignored) {
                    // stdids that are not numbers do not count
                }
            }
            fields.put("stdid", String.valueOf(stdid + 1));
            // a new student's year is the school year and its classno the class's id (grade and class number)
            String cls = Api.str(para.get("classno"));
            fields.put("seyear", para.get("year"));
            fields.put("year", cls.length() > 2 ? cls.substring(0, cls.length() - 2) : "");
            fields.put("classno", cls.length() > 2 ? cls.substring(cls.length() - 2) : cls);
            // the student number is the school's last of the same level (kindergarten, year 0, or not) plus one: K1130001 gives K1130002
            String last = "";
            for (Map<String, Object> s : api.rows("stdbasic")) {
                String no = Json.text(s.get("stdno"));
                if (t != null && Json.text(s.get("schno")).equals(Json.text(api.role(t).get("schno"))) && "0".equals(Json.text(s.get("year"))) == "0".equals(fields.get("year")) && no.compareTo(last) > 0) last = no;
            }
            String digits = last.replaceAll("^\\D*", "");
            if (!digits.isEmpty() && !Api.present(para.get("stdno"))) fields.put("stdno", last.substring(0, last.length() - digits.length()) + String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1));
            fields.put("idno_plain", para.get("idno"));
            // the sex is the ID number's second digit (1 a boy, 2 a girl), coded as the records code it ("1", "0")
            String sexDigit = Api.str(para.get("idno")).length() > 1 ? Api.str(para.get("idno")).substring(1, 2) : "";
            if (!Api.present(para.get("sex"))) fields.put("sex", sexDigit.equals("1") ? "1" : sexDigit.equals("2") ? "0" : "");
            fields.put("sex_name", "1".equals(fields.get("sex")) ? "男" : "0".equals(fields.get("sex")) ? "女" : "");
            if (t != null) fields.put("schno", Api.str(api.role(t).get("schno")));
            row = api.insert("stdbasic", fields);
            row.put("uuid", java.util.UUID.randomUUID().toString());
        } else {
            row = student(api, "stdid", id);
            if (row == null) return Api.map("code", "404", "message", "查無此學生");
            row.putAll(fields);
            row.put("idno_plain", row.get("idno"));
        }
        // the record shows the birthday sent in the ROC calendar (20170815: 106年08月15日) and the contact address by its county's and town's names
        String birthday = Api.str(fields.get("birthday"));
        if (fields.containsKey("birthday")) row.put("birthday_tw", birthday.matches("\\d{8}") ? (Integer.parseInt(birthday.substring(0, 4)) - 1911) + "年" + birthday.substring(4, 6) + "月" + birthday.substring(6) + "日" : "");
        if (fields.containsKey("cpe")) row.put("c_addr", areaName(api, null, row.get("cpa")) + areaName(api, Api.str(row.get("cpa")), row.get("cpb")) + Api.str(row.get("cpe")));
        place(api, row);
        Map<String, Object> reply = new LinkedHashMap<>(row);
        reply.put("code", "200");
        return reply;
    }
}
