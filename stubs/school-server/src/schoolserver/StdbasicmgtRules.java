// Stand-in for the school's web API: the student records part's own rules (stdbasicmgt), where the generic ones fall short.
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Student records: the class counts, the ID check of a new student, a student's save, and one student's emergency contacts. */
@SuppressWarnings("unchecked")
final class StdbasicmgtRules implements Rules {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVXYWZIO";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        if (p.endsWith("web-stdbasicmgt/service/oauth_data/clsno/select")) return Api.json(200, Api.ok(classes(api, r.para), null));
        if (!p.startsWith("b/stdmang/")) return null;
        if (p.endsWith("/student/check_idno")) {
            String idno = Api.str(r.para.get("idno")).trim().toUpperCase();
            return Api.json(200, List.of(Api.map("formatValid", validId(idno), "exists", student(api, "idno", idno) != null)));
        }
        if (p.endsWith("/student/modify_student")) return Api.json(200, List.of(save(api, r.para, t)));
        int at = p.indexOf("/stdmem/query_stdmem_single/stdid/");
        if (at > 0) {
            Map<String, Object> para = Api.map("stdid", p.substring(at + "/stdmem/query_stdmem_single/stdid/".length()));
            return Api.json(200, api.select("stdmem", para));
        }
        return null;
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

    /** The school's classes, each with its students counted at read time (all, boys, girls). */
    private static List<Object> classes(Api api, Map<String, Object> para) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("clsno", para)) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            long all = 0;
            long boys = 0;
            for (Map<String, Object> s : api.rows("stdbasic")) {
                if (!Json.text(s.get("clsno")).equals(Json.text(c.get("classid"))) || !Json.text(s.get("schno")).equals(Json.text(c.get("schno")))) continue;
                all++;
                if (Json.text(s.get("sex")).equals("1")) boys++;
            }
            c.put("acnt", all);
            c.put("bcnt", boys);
            c.put("gcnt", all - boys);
            out.add(c);
        }
        return out;
    }

    private static Map<String, Object> student(Api api, String field, String value) {
        for (Map<String, Object> row : api.rows("stdbasic")) {
            if (!value.isEmpty() && value.equalsIgnoreCase(Json.text(row.get(field)))) return row;
        }
        return null;
    }

    /** id -1 adds a student to the roster (in the chosen class, with a new stdid); else the student whose stdid is the id changes. */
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
            fields.put("idno_plain", para.get("idno"));
            if (t != null) fields.put("schno", Api.str(api.role(t).get("schno")));
            row = api.insert("stdbasic", fields);
            row.put("uuid", java.util.UUID.randomUUID().toString());
        } else {
            row = student(api, "stdid", id);
            if (row == null) return Api.map("code", "404", "message", "查無此學生");
            row.putAll(fields);
            row.put("idno_plain", row.get("idno"));
        }
        // the class's id, name and the sex's name the roster shows follow the stored class and sex
        String classid = Api.str(row.get("year")) + Api.str(row.get("classno"));
        row.put("clsno", classid);
        for (Map<String, Object> c : api.rows("bascls")) {
            if (classid.equals(Json.text(c.get("classid"))) && Json.text(c.get("schno")).equals(Api.str(row.get("schno")))) {
                row.put("classname", c.get("classname"));
                row.put("clsname", c.get("classname"));
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>(row);
        reply.put("code", "200");
        return reply;
    }
}
