// Stand-in for the school's web API: human resources (b/unitmgt app_hr, module rights; b/stdmang classes), where the generic rules can't do the server's work.
package schoolserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One set of records: module rights are module_auth_set rows (a position's, authType 1, or a person's at a
 * position, authType 2); the department screen's counts, the matrix and its tabs are read from them, and a
 * save logs its change (module_auth_chg_log). Staff are the school's staff rows, the people every part knows
 * (HR reads them under its own names, teaname and teamobile), their HR positions in schpositions, their terms'
 * positions teasrv rows; classes the school's bascls rows (those roll call, leave and a tutor's role read), each
 * tutor's name joined from staff by teaid. HR's departments and positions are the school's lists of people
 * (dept_list, pos_list, a position keeping HR's posId), which the other parts read.
 */
final class HumanResourceRules implements Rules {
    private static final String HR = "b/unitmgt/api/";
    private static final String STAFF = "staff";
    private static final String CLASSES = "bascls";
    private static final String[] LEVELS = {"", "瀏覽", "進階瀏覽", "編輯", "管理"};

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (t == null) return null;
        if (r.path.startsWith("b/stdmang/u/bascls/cls_")) return saveClass(api, r, t);
        if (r.path.startsWith("b/stdmang/u/bascls/query_clslib/")) {
            // …/schtype/<t>/divno/<d>: the class kinds (二) of that school type under the grade (一) <d> (a kind without divno is offered under each)
            String[] s = r.path.split("/");
            return Api.json(200, api.select("bascls/clslib", Api.map("schtype", s.length > 6 ? s[6] : "", "divno", s.length > 8 ? s[8] : "")));
        }
        if (r.path.equals("web-classmgt/service/oauth_data/classmgt_scadat/select")) return Api.json(200, Api.ok(Api.present(r.para.get("method")) ? checkOrMine(api, r.para, t) : bookings(api, r.para, t), null));
        if (r.path.equals("web-classmgt/service/oauth_data/classmgt_scadat/insert")) return Api.json(200, Api.value(1, book(api, r.para, t).get("id")));
        if (r.path.equals("web-classmgt/service/oauth_data/classmgt_scadat_ischeck/select")) return Api.json(200, Api.ok(clashes(api, r.para, t), null));
        if (r.path.equals("web-classmgt/service/oauth_data/lsnsub2/select")) r.para.put("schno", api.role(t).get("schno"));
        if (r.path.equals("web-classmgt/service/oauth_data/classmgt_scadat_by_check/update")) return Api.json(200, Api.value(setBookings(api, r.para), 0L));
        if (!r.path.startsWith(HR)) return null;
        Map<String, Object> p = r.para;
        switch (r.path.substring(HR.length())) {
            case "pos_peo_auth_stat":
                return Api.json(200, stats(api, Api.str(p.get("schno")), Api.str(p.get("deptId"))));
            case "module_program":
                return Api.json(200, programs(api, Api.str(p.get("schno"))));
            case "module_auth_set/posModuleTab":
                return Api.json(200, tabs(api, p));
            case "module_auth_set/module_auth":
                return Api.json(200, matrix(api, p));
            case "module_auth_set/saveAll":
                return Api.json(200, saveAll(api, p, t));
            case "module_auth_chg_log":
                return Api.json(200, changeLog(api, p));
            case "app_hr/c/add_tea_and_pos":
                return Api.json(200, addStaff(api, p, t));
            case "app_copy_last_sem/c/copy_last_sem_teasrv":
                return Api.json(200, copyLastTerm(api, t));
            case "app_hr/r/get_bascls_list":
                // the caller's school's classes of the term asked for
                p.put("schno", api.role(t).get("schno"));
                return Api.json(200, classes(api, p));
            case "app_hr/r/get_tea_pos_module_list":
                // the caller's school's staff at the position asked for
                return Api.json(200, staffOf(api, t, Api.str(p.get("posId"))));
            case "app_hr/u/update_tea_and_pos":
                return Api.json(200, editStaff(api, p));
            case "app_hr/r/get_sch_basic_data":
                return Api.json(200, schoolData(api, p));
            case "schbasicdata/u":
                // the principal's name and mobile are saved on his staff row, the rest on the school's data
                for (Map<String, Object> d : api.rows("schbasicdata")) {
                    Map<String, Object> head = Api.str(p.get("uuid")).equals(Api.str(d.get("uuid"))) ? principal(api, Api.str(d.get("schno"))) : null;
                    if (head != null && p.containsKey("teaname")) head.put("name", p.remove("teaname"));
                    if (head != null && p.containsKey("teamobile")) head.put("phone", p.remove("teamobile"));
                }
                return null;
            case "app_hr/r/get_last_6_seyear_sesem":
                return Api.json(200, lastTerms(api, t));
            case "app_hr/r/get_all_tea":
                // the caller's school's staff (the staff list's rows), each with its teacher id and name
                return Api.json(200, staffOf(api, t, ""));
            case "module_dept":
                // the caller's school's departments (dept_list) under HR's names; the fixed deptId sent names none of them
                List<Object> depts = new ArrayList<>();
                for (Map<String, Object> d : api.rows("dept_list")) {
                    if (Api.str(api.role(t).get("schno")).equals(Api.str(d.get("schno")))) depts.add(Api.map("schno", d.get("schno"), "status", "1", "deptId", d.get("dept_id"), "deptName", d.get("dept_name")));
                }
                return Api.json(200, depts);
            case "module_position":
                if ("POST".equals(r.method)) return Api.json(200, addPosition(api, p, t));
                // the caller's school's positions, of the department asked for
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> pos : positions(api)) {
                    if (Api.matches(pos, Api.map("schno", api.role(t).get("schno"), "deptId", p.get("deptId")))) found.add(pos);
                }
                return Api.json(200, found);
            default:
                return null;
        }
    }

    // ---- module rights

    /** The right rows of a position (authType 1) or of a person at it (authType 2, by teaid or name). */
    private static List<Map<String, Object>> rights(Api api, String authType, String posId, String teaid, String name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : api.rows("module_auth_set")) {
            if (!authType.equals(Api.str(a.get("authType"))) || !posId.equals(Api.str(a.get("posId")))) continue;
            if (authType.equals("2") && !(teaid.equals(Api.str(a.get("teaid"))) || (!Api.present(a.get("teaid")) && name.equals(Api.str(a.get("teaName")))))) continue;
            out.add(a);
        }
        return out;
    }

    private static void count(Map<String, Object> row, List<Map<String, Object>> rights) {
        long[] n = new long[5];
        for (Map<String, Object> a : rights) {
            int level = level(a.get("progAuth"));
            if (level > 0) n[level]++;
        }
        for (int i = 1; i <= 4; i++) row.put("auth" + i, n[i]);
    }

    private static int level(Object o) {
        String s = Api.str(o);
        return s.matches("[0-4]") ? Integer.parseInt(s) : 0;
    }

    private static String name(Map<String, Object> person) {
        return Api.str(person.get("name"));
    }

    /** The school's positions (pos_list, the school's lists of people) under HR's names: deptId is the dept_list id, posId HR's own. */
    private static List<Map<String, Object>> positions(Api api) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("pos_list")) {
            out.add(Api.map("schno", l.get("schno"), "deptId", l.get("dept_id"), "posId", l.get("posId"), "posName", l.get("pos_name"), "uuid", Api.str(l.get("uuid"))));
        }
        return out;
    }

    /** The department's positions (pos_list) and the people holding them, each with its modules counted by level. */
    private static List<Object> stats(Api api, String schno, String deptId) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pos : positions(api)) {
            if (!schno.equals(Api.str(pos.get("schno"))) || !deptId.equals(Api.str(pos.get("deptId")))) continue;
            String posId = Api.str(pos.get("posId"));
            Map<String, Object> row = Api.map("schno", schno, "deptId", deptId, "authType", "1", "posId", posId,
                    "posName", pos.get("posName"), "positionUuid", Api.str(pos.get("uuid")));
            count(row, rights(api, "1", posId, "", ""));
            out.add(row);
            for (Map<String, Object> person : holders(api, posId)) {
                Map<String, Object> one = Api.map("schno", schno, "deptId", deptId, "authType", "2", "posId", posId,
                        "posName", pos.get("posName"), "positionUuid", Api.str(pos.get("uuid")), "name", name(person),
                        "teaid", Api.str(person.get("teaid")), "teabasUuid", Api.str(person.get("uuid")));
                count(one, rights(api, "2", posId, Api.str(person.get("teaid")), name(person)));
                out.add(one);
            }
        }
        return out;
    }

    /** The staff whose positions include this one. */
    private static List<Map<String, Object>> holders(Api api, String posId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : api.rows(STAFF)) {
            boolean holds = posId.equals(Api.str(s.get("posId")));
            if (s.get("schpositions") instanceof List) {
                for (Object o : (List<?>) s.get("schpositions")) holds |= o instanceof Map && posId.equals(Api.str(((Map<?, ?>) o).get("posId")));
            }
            if (holds) out.add(s);
        }
        return out;
    }

    private static List<Map<String, Object>> rightsOf(Api api, Map<String, Object> p) {
        String type = Api.present(p.get("teaid")) || Api.str(p.get("authType")).equals("2") ? "2" : "1";
        String name = "";
        for (Map<String, Object> s : api.rows(STAFF)) {
            if (Api.str(p.get("teaid")).equals(Api.str(s.get("teaid")))) name = name(s);
        }
        return rights(api, type, Api.str(p.get("posId")), Api.str(p.get("teaid")), name);
    }

    /** The school's modules, each with its positions and people counted by level. */
    private static List<Object> programs(Api api, String schno) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> prog : api.rows("module_program")) {
            if (!schno.isEmpty() && !schno.equals(Api.str(prog.get("schno")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(prog);
            List<Map<String, Object>> rights = new ArrayList<>();
            for (Map<String, Object> a : api.rows("module_auth_set")) {
                if (Api.str(prog.get("progId")).equals(Api.str(a.get("progId")))) rights.add(a);
            }
            count(row, rights);
            out.add(row);
        }
        return out;
    }

    /** The count of modules at each level (k 1-4, v its name, c the count). */
    private static List<Object> tabs(Api api, Map<String, Object> p) {
        long[] n = new long[5];
        for (Map<String, Object> a : rightsOf(api, p)) n[level(a.get("progAuth"))]++;
        List<Object> out = new ArrayList<>();
        for (int i = 4; i >= 1; i--) out.add(Api.map("k", String.valueOf(i), "v", LEVELS[i], "c", n[i]));
        return out;
    }

    /**
     * Every module of the school with this position's (or person's) level on it, 0 where none: progAuth "all"
     * asks for every level, so it filters nothing.
     */
    private static List<Object> matrix(Api api, Map<String, Object> p) {
        List<Map<String, Object>> rights = rightsOf(api, p);
        String type = Api.present(p.get("teaid")) || Api.str(p.get("authType")).equals("2") ? "2" : "1";
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> prog : api.rows("module_program")) {
            if (!Api.str(p.get("schno")).equals(Api.str(prog.get("schno")))) continue;
            Map<String, Object> row = Api.map("schno", prog.get("schno"), "authType", type, "progId", prog.get("progId"),
                    "progName", prog.get("progName"), "progDir", Api.str(prog.get("progDir")), "progAuth", "0",
                    "posId", Api.str(p.get("posId")), "positionUuid", Api.str(p.get("positionUuid")));
            if (type.equals("2")) {
                row.put("teaid", Api.str(p.get("teaid")));
                row.put("teabasUuid", Api.str(p.get("teabasUuid")));
            }
            for (Map<String, Object> a : rights) {
                if (!Api.str(prog.get("progId")).equals(Api.str(a.get("progId")))) continue;
                row.put("progAuth", Api.str(a.get("progAuth")));
                row.put("moduleAuthSetUuid", Api.str(a.get("uuid")));
            }
            out.add(row);
        }
        return out;
    }

    /** Each row's level is saved on its right (by its uuid, else position, module and person), a new one made where none; each change is logged. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> saveAll(Api api, Map<String, Object> p, Api.Token t) {
        long n = 0;
        if (!(p.get("data") instanceof List)) return Api.map("value", 0L, "code", "200");
        for (Object o : (List<Object>) p.get("data")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> d = (Map<String, Object>) o;
            Map<String, Object> right = null;
            for (Map<String, Object> a : api.rows("module_auth_set")) {
                if (Api.present(d.get("moduleAuthSetUuid")) && Api.str(d.get("moduleAuthSetUuid")).equals(Api.str(a.get("uuid")))) right = a;
            }
            if (right == null) {
                String who = "";
                for (Map<String, Object> s : api.rows(STAFF)) {
                    if (Api.str(d.get("teaid")).equals(Api.str(s.get("teaid")))) who = name(s);
                }
                for (Map<String, Object> a : rights(api, Api.str(d.get("authType")), Api.str(d.get("posId")), Api.str(d.get("teaid")), who)) {
                    if (Api.str(d.get("progId")).equals(Api.str(a.get("progId")))) right = a;
                }
            }
            String before = right == null ? "0" : Api.str(right.get("progAuth"));
            if (right == null) {
                right = api.insert("module_auth_set", d);
                right.remove("moduleAuthSetUuid");
                right.put("uuid", UUID.randomUUID().toString());
                right.put("posName", posName(api, Api.str(d.get("posId"))));
                for (Map<String, Object> s : api.rows(STAFF)) {
                    if (Api.present(d.get("teaid")) && Api.str(d.get("teaid")).equals(Api.str(s.get("teaid")))) right.put("teaName", name(s));
                }
            } else {
                right.put("progAuth", Api.str(d.get("progAuth")));
            }
            n++;
            if (before.equals(Api.str(d.get("progAuth")))) continue;
            String who = Api.str(right.get("teaName"));
            for (Map<String, Object> s : api.rows(STAFF)) {
                if (Api.present(d.get("teaid")) && Api.str(d.get("teaid")).equals(Api.str(s.get("teaid")))) who = name(s);
            }
            String module = Api.str(d.get("progId"));
            for (Map<String, Object> prog : api.rows("module_program")) {
                if (module.equals(Api.str(prog.get("progId")))) module = Api.str(prog.get("progName"));
            }
            api.insert("module_auth_chg_log", Api.map("schno", d.get("schno"), "modusrName", who.isEmpty() ? posName(api, Api.str(d.get("posId"))) : who,
                    "posName", posName(api, Api.str(d.get("posId"))), "applyTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
                    "moduleName", module, "authBefore", before, "authAfter", Api.str(d.get("progAuth"))));
        }
        return Api.map("value", n, "code", "200");
    }

    private static String posName(Api api, String posId) {
        for (Map<String, Object> pos : positions(api)) {
            if (posId.equals(Api.str(pos.get("posId")))) return Api.str(pos.get("posName"));
        }
        for (Map<String, Object> a : api.rows("module_auth_set")) {
            if (posId.equals(Api.str(a.get("posId"))) && Api.present(a.get("posName"))) return Api.str(a.get("posName"));
        }
        return "";
    }

    /** The school's changes made between sdate and edate (yyyyMMdd), newest first, paged. */
    private static Map<String, Object> changeLog(Api api, Map<String, Object> p) {
        String from = Api.str(p.get("sdate"));
        String to = Api.str(p.get("edate"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> l : api.rows("module_auth_chg_log")) {
            String day = Api.str(l.get("applyTime"));
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if (Api.present(p.get("schno")) && !Api.str(p.get("schno")).equals(Api.str(l.get("schno")))) continue;
            if (!from.isEmpty() && day.compareTo(from) < 0) continue;
            if (!to.isEmpty() && day.compareTo(to) > 0) continue;
            found.add(l);
        }
        found.sort((a, b) -> Api.str(b.get("applyTime")).compareTo(Api.str(a.get("applyTime"))));
        return Api.map("content", new ArrayList<Object>(found), "totalElements", (long) found.size());
    }

    /**
     * A new position of a department: a row of the caller's school's lists (pos_list) with the title sent, under a
     * posId of its own (P, the department, the next free number), so it starts with no people and no rights.
     */
    private static Map<String, Object> addPosition(Api api, Map<String, Object> p, Api.Token t) {
        java.util.Set<String> used = new java.util.HashSet<>();
        for (String res : new String[] {"pos_list", "module_auth_set", "teasrv"}) {
            for (Map<String, Object> row : api.rows(res)) used.add(Api.str(row.get("posId")));
        }
        for (Map<String, Object> s : api.rows(STAFF)) {
            used.add(Api.str(s.get("posId")));
            if (s.get("schpositions") instanceof List) {
                for (Object o : (List<?>) s.get("schpositions")) if (o instanceof Map) used.add(Api.str(((Map<?, ?>) o).get("posId")));
            }
        }
        int n = 1;
        while (used.contains(String.format("P%s%02d", Api.str(p.get("deptId")), n))) n++;
        String posId = String.format("P%s%02d", Api.str(p.get("deptId")), n);
        api.insert("pos_list", Api.map("schno", api.role(t).get("schno"), "dept_id", p.get("deptId"), "pos_id", posId, "pos_name", p.get("posName"),
                "status", "1", "posId", posId, "uuid", UUID.randomUUID().toString()));
        Map<String, Object> reply = new LinkedHashMap<>(position(api, posId));
        reply.put("code", "200");
        return reply;
    }

    // ---- terms

    /** The six terms up to the user's current one, newest first: k its year and term (1131), v its name. */
    private static List<Object> lastTerms(Api api, Api.Token t) {
        Map<String, Object> role = api.role(t);
        int year = Integer.parseInt(Api.str(role.get("seyear")));
        int sem = Integer.parseInt(Api.str(role.get("sesem")));
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            out.add(Api.map("k", year + "" + sem, "v", year + "學年度第" + sem + "學期", "seyear", String.valueOf(year), "sesem", String.valueOf(sem)));
            if (sem == 2) sem = 1;
            else {
                sem = 2;
                year--;
            }
        }
        return out;
    }

    // ---- the school's data

    /** The school's data, its principal (teaname, teamobile) read from its staff row of 校長 where it has one. */
    @SuppressWarnings("unchecked")
    static List<Object> schoolData(Api api, Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("schbasicdata", p)) {
            Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) o);
            Map<String, Object> head = principal(api, Api.str(d.get("schno")));
            if (head != null) {
                d.put("teaname", head.get("name"));
                d.put("teamobile", head.get("phone"));
            }
            out.add(d);
        }
        return out;
    }

    private static Map<String, Object> principal(Api api, String schno) {
        for (Map<String, Object> s : api.rows(STAFF)) {
            if (schno.equals(Api.str(s.get("schno"))) && "校長".equals(Api.str(s.get("posname")))) return s;
        }
        return null;
    }

    // ---- staff and their positions

    /** The caller's school's staff (at posId, when one is asked for), each under HR's names. */
    private static List<Object> staffOf(Api api, Api.Token t, String posId) {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> at = posId.isEmpty() ? api.rows(STAFF) : holders(api, posId);
        for (Map<String, Object> s : at) {
            if (!Api.str(api.role(t).get("schno")).equals(Api.str(s.get("schno")))) continue;
            Map<String, Object> o = new LinkedHashMap<>(s);
            o.put("teaname", s.get("name"));
            o.put("teamobile", s.get("phone"));
            out.add(o);
        }
        return out;
    }

    /** HR's names of a staff field (teaname, teamobile) kept as the staff row's (name, phone). */
    private static void put(Map<String, Object> row, String field, Object value) {
        row.put(field.equals("teaname") ? "name" : field.equals("teamobile") ? "phone" : field, value);
    }

    /** An edit of a staff member (by uuid): the fields sent, the positions sent (teasrvList) as its positions, the first one its place in the school's lists. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> editStaff(Api api, Map<String, Object> p) {
        for (Map<String, Object> s : api.rows(STAFF)) {
            if (!Api.present(p.get("uuid")) || !Api.str(p.get("uuid")).equals(Api.str(s.get("uuid")))) continue;
            for (Map.Entry<String, Object> e : p.entrySet()) {
                if (!List.of("uuid", "id", "access_token", "teasrvList").contains(e.getKey())) put(s, e.getKey(), e.getValue());
            }
            if (p.get("teasrvList") instanceof List) {
                List<Object> positions = new ArrayList<>();
                for (Object o : (List<Object>) p.get("teasrvList")) {
                    if (o instanceof Map) positions.add(position(api, Api.str(((Map<?, ?>) o).get("posId"))));
                }
                s.put("schpositions", positions);
                if (!positions.isEmpty()) s.put("posId", ((Map<?, ?>) positions.get(0)).get("posId"));
                place(api, s);
            }
            return Api.map("value", 1L, "code", "200");
        }
        return Api.map("value", 0L, "code", "200");
    }

    /** A position as a person's schpositions hold it: id, title and department. */
    private static Map<String, Object> position(Api api, String posId) {
        String dept = "";
        for (Map<String, Object> pos : positions(api)) {
            if (posId.equals(Api.str(pos.get("posId")))) dept = Api.str(pos.get("deptId"));
        }
        return Api.map("posId", posId, "posName", posName(api, posId), "deptId", dept);
    }

    /** A person's first position (posId), and its department, as the school's lists of people (dept_list, pos_list) name them. */
    private static void place(Api api, Map<String, Object> person) {
        for (Map<String, Object> l : api.rows("pos_list")) {
            if (Api.present(person.get("posId")) && Api.str(person.get("posId")).equals(Api.str(l.get("posId")))) {
                person.put("posname", l.get("pos_name"));
                person.put("deptid", l.get("dept_id"));
                person.put("posid", l.get("pos_id"));
            }
        }
    }

    /** A new staff member with a new teacher id, holding the positions sent (teasrvList) this term. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> addStaff(Api api, Map<String, Object> p, Api.Token t) {
        long max = 0;
        for (Map<String, Object> s : api.rows(STAFF)) {
            try {
                max = Math.max(max, Long.parseLong(Api.str(s.get("teaid"))));
            } catch (NumberFormatException ignored) {
                // ids that are not numbers do not count
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (!e.getKey().equals("access_token") && !e.getKey().equals("teasrvList")) put(row, e.getKey(), e.getValue());
        }
        row.put("uuid", "teabas-" + UUID.randomUUID());
        row.put("teaid", String.valueOf(max + 1));
        row.put("schno", api.role(t).get("schno"));
        List<Object> positions = new ArrayList<>();
        if (p.get("teasrvList") instanceof List) {
            for (Object o : (List<Object>) p.get("teasrvList")) {
                if (!(o instanceof Map)) continue;
                String posId = Api.str(((Map<?, ?>) o).get("posId"));
                positions.add(position(api, posId));
                if (!row.containsKey("posId")) row.put("posId", posId);
                api.insert("teasrv", Api.map("schno", api.role(t).get("schno"), "teaid", row.get("teaid"), "posId", posId,
                        "seyear", Api.str(((Map<?, ?>) o).get("seyear")), "sesem", Api.str(((Map<?, ?>) o).get("sesem"))));
            }
        }
        row.put("schpositions", positions);
        place(api, row);
        api.insert(STAFF, row);
        return Api.map("value", 1L, "code", "200", "uuid", row.get("uuid"));
    }

    /**
     * Last term's positions (teasrv) held again this term, where not already held: each copied one is a
     * teasrv row of this term and a position of that person, the first his place in the school's lists. copiedCount: how many.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyLastTerm(Api api, Api.Token t) {
        Map<String, Object> role = api.role(t);
        String schno = Api.str(role.get("schno"));
        int year = Integer.parseInt(Api.str(role.get("seyear")));
        String sem = Api.str(role.get("sesem"));
        String lastYear = String.valueOf(sem.equals("1") ? year - 1 : year);
        String lastSem = sem.equals("1") ? "2" : "1";
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> s : api.rows("teasrv")) {
            if (!schno.equals(Api.str(s.get("schno"))) || !lastYear.equals(Api.str(s.get("seyear"))) || !lastSem.equals(Api.str(s.get("sesem")))) continue;
            boolean held = false;
            for (Map<String, Object> now : api.rows("teasrv")) {
                held |= Api.str(now.get("teaid")).equals(Api.str(s.get("teaid"))) && Api.str(now.get("posId")).equals(Api.str(s.get("posId")))
                        && String.valueOf(year).equals(Api.str(now.get("seyear"))) && sem.equals(Api.str(now.get("sesem")));
            }
            if (!held) copies.add(s);
        }
        for (Map<String, Object> s : copies) {
            api.insert("teasrv", Api.map("schno", schno, "teaid", s.get("teaid"), "posId", s.get("posId"), "seyear", String.valueOf(year), "sesem", sem));
            for (Map<String, Object> person : api.rows(STAFF)) {
                if (!Api.str(s.get("teaid")).equals(Api.str(person.get("teaid")))) continue;
                if (!(person.get("schpositions") instanceof List)) person.put("schpositions", new ArrayList<>());
                if (!Api.present(person.get("posId"))) person.put("posId", s.get("posId"));
                ((List<Object>) person.get("schpositions")).add(position(api, Api.str(s.get("posId"))));
                place(api, person);
            }
        }
        // the caller reads the count from the answer's extra
        return Api.ok(List.of(Api.map("value", (long) copies.size())), Api.map("copiedCount", (long) copies.size()));
    }

    // ---- room bookings

    /** The caller's school's bookings from scadat_date to scadat_date_end (yyyyMMdd), by date and start time. */
    private static List<Object> bookings(Api api, Map<String, Object> p, Api.Token t) {
        String from = Api.str(p.get("scadat_date"));
        String to = Api.str(p.get("scadat_date_end"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> b : api.rows("classmgt_scadat")) {
            String day = Api.str(b.get("scadat_date"));
            if (!Api.str(api.role(t).get("schno")).equals(Api.str(b.get("schno")))) continue;
            if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)) continue;
            found.add(b);
        }
        found.sort((a, b) -> (Api.str(a.get("scadat_date")) + Api.str(a.get("stime"))).compareTo(Api.str(b.get("scadat_date")) + Api.str(b.get("stime"))));
        return new ArrayList<Object>(found);
    }

    /** getCheckList: the school's bookings 申請中; getMyList: the caller's (teaid) — each as these screens read it. */
    @SuppressWarnings("unchecked")
    private static List<Object> checkOrMine(Api api, Map<String, Object> p, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Object o : bookings(api, Api.map(), t)) {
            Map<String, Object> b = (Map<String, Object>) o;
            if ("getCheckList".equals(p.get("method")) ? !"0".equals(Api.str(b.get("lsnsubchk"))) : !Api.str(p.get("teaid")).equals(Api.str(b.get("teaid")))) continue;
            out.add(Api.map("id", b.get("id"), "room_name", b.get("preclassname"), "teaname", b.get("creator"), "date", b.get("scadat_date"),
                    "lsn", Api.str(b.get("stime")) + "-" + Api.str(b.get("etime")), "reason", b.get("title"), "check", b.get("lsnsubchk")));
        }
        return out;
    }

    /**
     * A new booking as the list reads the stored ones: this module's (con_module), applied now (con_time), its
     * status the check sent (0: 申請中), the applicant's name as creator and the id sent as teaid; its manager
     * (manage_teaname) the staff row's name of the room's (lsnsub2 of the school, by classroom) manage_teaid.
     */
    private static Map<String, Object> book(Api api, Map<String, Object> p, Api.Token t) {
        Map<String, Object> row = api.insert("classmgt_scadat", p);
        row.remove("access_token");
        row.put("schno", api.role(t).get("schno"));
        row.put("teaid", Api.str(p.get("creator")));
        row.put("creator", Api.str(p.get("name")));
        row.put("con_module", "web-classmgt");
        row.put("con_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        row.put("lsnsubchk", Api.present(p.get("check")) ? Api.str(p.get("check")) : "0");
        row.put("participants", new ArrayList<Object>());
        for (Map<String, Object> room : api.rows("lsnsub2")) {
            if (!Api.str(row.get("schno")).equals(Api.str(room.get("schno"))) || !Api.str(p.get("preclassname")).equals(Api.str(room.get("classroom")))) continue;
            for (Map<String, Object> s : api.rows(STAFF)) if (Api.str(room.get("manage_teaid")).equals(Api.str(s.get("teaid"))) && Api.str(row.get("schno")).equals(Api.str(s.get("schno")))) row.put("manage_teaname", name(s));
        }
        return row;
    }

    /** The caller's school's room's bookings of that date, not cancelled, whose time overlaps stime to etime (HH:mm). */
    @SuppressWarnings("unchecked")
    private static List<Object> clashes(Api api, Map<String, Object> p, Api.Token t) {
        List<Object> out = new ArrayList<>();
        for (Object o : bookings(api, Api.map(), t)) {
            Map<String, Object> b = (Map<String, Object>) o;
            if (!Api.str(p.get("scadat_date")).equals(Api.str(b.get("scadat_date"))) || !Api.str(p.get("preclassname")).equals(Api.str(b.get("preclassname")))) continue;
            if (Api.str(b.get("lsnsubchk")).equals("3")) continue;
            if (Api.str(b.get("stime")).compareTo(Api.str(p.get("etime"))) < 0 && Api.str(p.get("stime")).compareTo(Api.str(b.get("etime"))) < 0) out.add(b);
        }
        return out;
    }

    /** The status sent (3: cancelled) on the bookings whose ids are sent, or the check (1 approved, 2 refused) on the one id sent. */
    private static long setBookings(Api api, Map<String, Object> p) {
        List<String> ids = Api.present(p.get("id")) ? List.of(Api.str(p.get("id"))) : Api.texts(p.get("scadat_ids"));
        long n = 0;
        for (Map<String, Object> b : api.rows("classmgt_scadat")) {
            if (!ids.contains(Api.str(b.get("id")))) continue;
            b.put("lsnsubchk", Api.str(p.get(Api.present(p.get("id")) ? "check" : "status")));
            n++;
        }
        return n;
    }

    // ---- classes

    /** The classes that match the request, each teacher's name (teaname, teaname2…) from the staff row of its teaid and school. */
    @SuppressWarnings("unchecked")
    private static List<Object> classes(Api api, Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        for (Object o : api.select(CLASSES, p)) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            for (String n : new String[] {"", "2", "3", "4"}) {
                for (Map<String, Object> s : api.rows(STAFF)) {
                    if (Api.present(c.get("teaid" + n)) && Api.str(c.get("teaid" + n)).equals(Api.str(s.get("teaid"))) && Api.str(c.get("schno")).equals(Api.str(s.get("schno")))) c.put("teaname" + n, s.get("name"));
                }
            }
            out.add(c);
        }
        return out;
    }

    /**
     * A class added, edited or dropped is the caller's school's bascls row (by its uuid, else its term and class id);
     * the teachers are kept by teaid, their names read from staff.
     */
    private static Api.Reply saveClass(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> p = r.para;
        String schno = Api.str(api.role(t).get("schno"));
        Map<String, Object> row = null;
        for (Map<String, Object> c : api.rows(CLASSES)) {
            boolean same = schno.equals(Api.str(c.get("schno"))) && (Api.present(p.get("uuid")) ? Api.str(p.get("uuid")).equals(Api.str(c.get("uuid")))
                    : Api.str(p.get("seyear")).equals(Api.str(c.get("seyear"))) && Api.str(p.get("sesem")).equals(Api.str(c.get("sesem")))
                    && Api.str(p.get("classid")).equals(Api.str(c.get("classid"))));
            if (same) row = c;
        }
        if (r.path.endsWith("cls_drop")) {
            if (row != null) api.rows(CLASSES).remove(row);
            return Api.json(200, Api.map("value", row == null ? 0L : 1L, "code", "200"));
        }
        for (String n : new String[] {"", "2", "3", "4"}) p.remove("teaname" + n);
        if (row == null) {
            if (r.path.endsWith("cls_update")) return Api.json(404, Api.map("status", "fail", "message", "0x1404: 查無此班級"));
            row = api.insert(CLASSES, p);
            row.remove("access_token");
            row.put("uuid", "cls-" + UUID.randomUUID());
            row.put("schno", schno);
        } else {
            for (Map.Entry<String, Object> e : p.entrySet()) {
                if (!e.getKey().equals("uuid") && !e.getKey().equals("access_token") && !e.getKey().equals("id") && !e.getKey().equals("schno")) row.put(e.getKey(), e.getValue());
            }
        }
        Map<String, Object> reply = new LinkedHashMap<>(row);
        reply.put("code", "200");
        return Api.json(200, reply);
    }
}
