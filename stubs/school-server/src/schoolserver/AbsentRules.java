// Stand-in for the school's web API: the attendance part's (web-absent) rules where the generic ones fall short.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Leaves (audit, joins, day filter), stats, the day's roll calls, cadre roll calls and arrivals, computed from the rows. */
final class AbsentRules implements Rules {

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        if (!p.startsWith("web-absent/service/oauth_data/")) return null;
        String res = p.substring("web-absent/service/oauth_data/".length());
        String method = Api.str(r.para.get("method"));
        if (res.equals("stdleave/select") && method.equals("unapproved")) return Api.json(200, Api.ok(pending(api, t), null));
        if (res.equals("stdleave/select") && method.equals("normal")) return Api.json(200, Api.ok(ofDay(api, r.para), null));
        if (res.equals("stdleave/update") && method.equals("auditleave")) return Api.json(200, Api.value(audit(api, r.para, t), 0L));
        if (res.equals("stdleave/insert")) return Api.json(200, Api.value(1, apply(api, r.para, t).get("id")));
        if (res.equals("stabsentlsn/update")) return Api.json(200, Api.value(mark(api, r.para, t), 0L));
        if (res.equals("selectoption/select") && Api.present(r.para.get("student"))) return classRoll(api, r, t);
        if (res.equals("lsnadm/select") && method.equals("getStdLsn")) return Api.json(200, Api.ok(stdLessons(api, r.para), null));
        if (res.equals("lsnadm/select") && method.isEmpty()) return dayLessons(api, r, t);
        if (res.equals("nabsdate/select") && method.equals("daystats")) return dayStats(api, r);
        if (res.equals("smscalc/select") && method.equals("getCalcList")) return Api.json(200, Api.ok(calcList(api, r.para, t), null));
        if (res.equals("smscalc/select") && method.equals("getCalcDetail")) return Api.json(200, Api.ok(calcDetail(api, r.para), null));
        if (res.equals("cadre_rollcall/select") && method.equals("cadreRollCall")) return Api.json(200, Api.value(1, cadre(api, r.para, t).get("id")));
        if (res.equals("cadre_rollcall/select") && method.equals("getSignRollCallDatas")) return Api.json(200, Api.ok(toSign(api, t), null));
        return null;
    }

    // ---- roll call: one mark a student, day and lesson (stabsentlsn); a class's finished roll call (set_nabsdate)

    /** The marks of a day (and class, and student when named). */
    static List<Map<String, Object>> marks(Api api, String day, String cls, String stdid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : api.rows("stabsentlsn")) {
            if (!day.isEmpty() && !day.equals(digits(m.get("date")))) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(m.get("classid")))) continue;
            if (!stdid.isEmpty() && !stdid.equals(Api.str(m.get("stdid")))) continue;
            if (!Api.present(m.get("abslib"))) continue;
            out.add(m);
        }
        return out;
    }

    private static String lessonName(Api api, Object absorder) {
        for (Map<String, Object> l : api.rows("lsnadm")) {
            if ("getStdLsn".equals(Api.str(l.get("method"))) && Api.str(l.get("absorder")).equals(Api.str(absorder))) return Api.str(l.get("absorder_sn"));
        }
        return "第" + Api.str(absorder) + "節";
    }

    /** Sets one lesson's mark of a student on a day (an empty type clears it). */
    private static void setMark(Api api, Map<String, Object> role, String teaname, String day, Object stdid, Object absorder, Object abslib) {
        Map<String, Object> std = student(api, stdid);
        api.rows("stabsentlsn").removeIf(m -> day.equals(digits(m.get("date"))) && Api.str(m.get("stdid")).equals(Api.str(stdid))
                && Api.str(m.get("absorder")).equals(Api.str(absorder)));
        if (!Api.present(abslib)) return;
        api.insert("stabsentlsn", Api.map("stdid", Api.str(stdid), "classid", std.get("classid"), "date", day, "absorder", Api.str(absorder),
                "absorder_sn", lessonName(api, absorder), "abslib", Api.str(abslib), "abslibname", abslibName(api, abslib),
                "seyear", role.get("seyear"), "sesem", role.get("sesem"), "con_username", teaname, "con_time", now()));
    }

    /** A student's lessons of a day (absents), or a class's roll call (jary): the marks it sends; a class's also finishes its roll call. */
    private static int mark(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = api.role(Api.need(t));
        Map<String, Object> acc = api.account(t.account);
        String teaname = acc == null ? "" : Api.str(acc.get("name"));
        String day = digits(para.get("date"));
        if (para.get("absents") instanceof List) {
            for (Object o : (List<?>) para.get("absents")) {
                Map<?, ?> l = (Map<?, ?>) o;
                setMark(api, role, teaname, day, para.get("stdid"), l.get("absorder"), l.get("abslib"));
            }
            return 1;
        }
        String cls = Api.str(para.get("classid"));
        String order = Api.str(para.get("absorder"));
        // the cadre's roll call of this lesson, once the teacher passes it, gives its marks
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if (!cls.equals(Api.str(c.get("clsno"))) || !day.equals(digits(c.get("date"))) || !order.equals(Api.str(c.get("absorder")))) continue;
            if (!"0".equals(Api.str(c.get("acr_sign_status")))) continue;
            if (c.get("absentstds") instanceof List) {
                for (Object o : (List<?>) c.get("absentstds")) setMark(api, role, teaname, day, ((Map<?, ?>) o).get("stdid"), order, ((Map<?, ?>) o).get("abslib"));
            }
            c.put("acr_sign_status", "1");
            c.put("acr_pass_time", now());
            c.put("acr_pass_teaname", teaname);
        }
        if (para.get("jary") instanceof List) {
            for (Object o : (List<?>) para.get("jary")) {
                Map<?, ?> j = (Map<?, ?>) o;
                setMark(api, role, teaname, day, j.get("stdid"), order.isEmpty() ? j.get("absorder") : order, j.get("abslib"));
            }
        }
        api.rows("set_nabsdate").removeIf(d -> cls.equals(Api.str(d.get("classid"))) && day.equals(Api.str(d.get("date"))) && order.equals(Api.str(d.get("absorder"))));
        api.insert("set_nabsdate", Api.map("classid", cls, "date", day, "absorder", order, "ldatetime", now(), "teaname", teaname));
        return 1;
    }

    /** The class's finished roll call of a day and lesson ("" the class roll call), else an empty one. */
    private static Map<String, Object> done(Api api, String cls, String day, String order) {
        for (Map<String, Object> d : api.rows("set_nabsdate")) {
            if (cls.equals(Api.str(d.get("classid"))) && day.equals(Api.str(d.get("date"))) && order.equals(Api.str(d.get("absorder")))) return d;
        }
        return new LinkedHashMap<>();
    }

    /** The class roll call screen: every student of the class with the day's marks, leaves and cadre marks. */
    @SuppressWarnings("unchecked")
    private static Api.Reply classRoll(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> para = new LinkedHashMap<>(r.para);
        String cls = Api.str(para.remove("classid"));
        String day = digits(para.remove("date"));
        String order = Api.str(para.remove("absorder"));
        if (order.equals("-1")) order = "";
        for (String k : List.of("seyear", "sesem", "year", "subno")) para.remove(k);
        r.para.clear();
        r.para.putAll(para);
        Map<String, Object> reply = (Map<String, Object>) Json.parse(new String(api.generic(r, t).body, java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Object> result = (Map<String, Object>) reply.get("result");
        Map<String, Object> extra = result.get("extra") instanceof Map ? (Map<String, Object>) result.get("extra") : new LinkedHashMap<>();
        Map<String, Object> cadre = null;
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if (cls.equals(Api.str(c.get("clsno"))) && day.equals(digits(c.get("date"))) && order.equals(Api.str(c.get("absorder")))) cadre = c;
        }
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Object> students = new ArrayList<>();
        for (Map<String, Object> s : api.rows("student")) {
            if (!cls.equals(Api.str(s.get("classid"))) || !schno.equals(Api.str(s.get("schno")))) continue;
            String stdid = Api.str(s.get("stdid"));
            List<Object> absents = new ArrayList<>();
            for (Map<String, Object> m : marks(api, day, "", stdid)) {
                absents.add(Api.map("stdid", Long.parseLong(stdid), "absorder", Long.parseLong(Api.str(m.get("absorder"))), "absorder_sn", m.get("absorder_sn"), "abslib", m.get("abslib")));
            }
            List<Object> leaves = new ArrayList<>();
            for (Object o : ofDay(api, Api.map("sdate", day))) {
                Map<String, Object> l = (Map<String, Object>) o;
                if (!stdid.equals(Api.str(l.get("stdid"))) || "1".equals(Api.str(l.get("del"))) || "2".equals(Api.str(l.get("sign_status")))) continue;
                leaves.add(Api.map("id", l.get("id"), "abslib", l.get("abslib"), "sign_status", l.get("sign_status"), "absorder", 0L, "absorder_sn", Api.str(l.get("lsn"))));
            }
            List<Object> acrrs = new ArrayList<>();
            if (cadre != null && cadre.get("absentstds") instanceof List) {
                for (Object o : (List<?>) cadre.get("absentstds")) {
                    if (stdid.equals(Api.str(((Map<?, ?>) o).get("stdid")))) acrrs.add(o);
                }
            }
            students.add(Api.map("id", Long.parseLong(stdid), "stdid", stdid, "no", s.get("seatno"), "name", s.get("stdname"), "sex", s.get("sex"),
                    "absents", absents, "stdleaves", leaves, "acrrs", acrrs));
        }
        extra.put("students", students);
        extra.put("ldatetime", Api.str(done(api, cls, day, order).get("ldatetime")));
        if (cadre != null) {
            for (String k : List.of("acr_sign_status", "acr_stdname", "acr_rollcall_time", "acr_sign_teaname", "acr_pass_time", "acr_pass_teaname")) {
                extra.put(k, cadre.get(k));
            }
        }
        result.put("extra", extra);
        return Api.json(200, reply);
    }

    /** One student's lessons of a day with their marks. */
    private static List<Object> stdLessons(Api api, Map<String, Object> para) {
        List<Map<String, Object>> mine = marks(api, digits(para.get("date")), "", Api.str(para.get("stdid")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("lsnadm")) {
            if (!"getStdLsn".equals(Api.str(l.get("method")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(l);
            row.remove("method");
            for (Map<String, Object> m : mine) {
                if (Api.str(m.get("absorder")).equals(Api.str(l.get("absorder")))) {
                    row.put("abslib", m.get("abslib"));
                    row.put("lsnmemo", m.get("abslibname"));
                }
            }
            out.add(row);
        }
        return out;
    }

    /** The day's roll calls: the tutor's class roll call and each lesson's, as finished that day. */
    @SuppressWarnings("unchecked")
    private static Api.Reply dayLessons(Api api, Api.Req r, Api.Token t) {
        String day = digits(r.para.remove("date"));
        r.para.remove("absent");
        Map<String, Object> reply = (Map<String, Object>) Json.parse(new String(api.generic(r, t).body, java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Object> result = (Map<String, Object>) reply.get("result");
        if (!(result.get("extra") instanceof Map)) return null;
        Map<String, Object> extra = (Map<String, Object>) result.get("extra");
        if (extra.containsKey("tutor_set_nabsdate")) extra.put("tutor_set_nabsdate", done(api, Api.str(extra.get("tutor_class")), day, ""));
        if (extra.get("lsnadms") instanceof List) {
            for (Object o : (List<?>) extra.get("lsnadms")) {
                Map<String, Object> l = (Map<String, Object>) o;
                l.put("set_nabsdate", done(api, Api.str(l.get("clsno")), day, Api.str(l.get("lesson"))));
            }
        }
        return Api.json(200, reply);
    }

    /** The students absent on a day (of the class asked), with their lessons and parents. */
    private static Api.Reply dayStats(Api api, Api.Req r) {
        String day = digits(r.para.get("date"));
        String cls = Api.str(r.para.get("clsno"));
        Map<String, Map<String, Object>> byStd = new LinkedHashMap<>();
        for (Map<String, Object> m : marks(api, day, cls, "")) {
            String stdid = Api.str(m.get("stdid"));
            Map<String, Object> one = byStd.get(stdid);
            if (one == null) {
                Map<String, Object> std = student(api, stdid);
                List<Object> parents = new ArrayList<>();
                for (Map<String, Object> a : api.rows("account")) {
                    if (!(a.get("roles") instanceof List)) continue;
                    for (Object o : (List<?>) a.get("roles")) {
                        Map<?, ?> role = (Map<?, ?>) o;
                        if ("par".equals(role.get("role")) && stdid.equals(Api.str(role.get("stdid")))) {
                            parents.add(Api.map("idno", a.get("identity"), "name", a.get("name"), "parlibno", "1"));
                        }
                    }
                }
                one = Api.map("id", Long.parseLong(stdid), "name", std.get("stdname"), "classname", std.get("classname"), "no", std.get("seatno"),
                        "year", std.get("year"), "abslib", m.get("abslib"), "abslibname", m.get("abslibname"), "con_username", m.get("con_username"),
                        "con_time", m.get("con_time"), "lsns", new ArrayList<Object>(), "parbasarray", parents);
                byStd.put(stdid, one);
            }
            @SuppressWarnings("unchecked")
            List<Object> lsns = (List<Object>) one.get("lsns");
            lsns.add(m.get("absorder"));
        }
        return Api.json(200, Api.ok(List.of(), Api.map("stds", new ArrayList<Object>(byStd.values()))));
    }

    /** The semester's marks of a class's students, counted per type; a student with none is listed too. */
    private static List<Object> calcList(Api api, Map<String, Object> para, Api.Token t) {
        String cls = Api.str(para.get("classid"));
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : api.rows("student")) {
            if (!cls.equals(Api.str(s.get("classid"))) || !schno.equals(Api.str(s.get("schno")))) continue;
            Map<String, Long> counts = new LinkedHashMap<>();
            for (Map<String, Object> m : marks(api, "", "", Api.str(s.get("stdid")))) {
                if (!Api.matches(m, Api.map("seyear", para.get("seyear"), "sesem", para.get("sesem")))) continue;
                counts.merge(Api.str(m.get("abslib")), 1L, Long::sum);
            }
            List<Object> libs = new ArrayList<>();
            counts.forEach((k, v) -> libs.add(Api.map("key", k, "label", abslibName(api, k), "count", v)));
            out.add(Api.map("stdid", s.get("stdid"), "no", s.get("seatno"), "stdname", s.get("stdname"), "classid", cls, "libs", libs));
        }
        return out;
    }

    /** A student's semester marks, one row a day and type. */
    @SuppressWarnings("unchecked")
    private static List<Object> calcDetail(Api api, Map<String, Object> para) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Map<String, Object> m : marks(api, "", "", Api.str(para.get("stdid")))) {
            if (!Api.matches(m, Api.map("seyear", para.get("seyear"), "sesem", para.get("sesem")))) continue;
            String key = digits(m.get("date")) + "/" + m.get("abslib");
            Map<String, Object> row = rows.computeIfAbsent(key, k -> Api.map("absdate", digits(m.get("date")), "abslib", m.get("abslib"),
                    "abslib_name", m.get("abslibname"), "lsn_name", new ArrayList<Object>()));
            ((List<Object>) row.get("lsn_name")).add(m.get("absorder_sn"));
        }
        return new ArrayList<>(rows.values());
    }

    // ---- cadre roll calls: a cadre sends the lesson's marks; the teacher it is sent to passes them

    private static Map<String, Object> cadre(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = api.role(Api.need(t));
        Map<String, Object> acc = api.account(t.account);
        Map<String, Object> me = student(api, role.get("stdid"));
        String day = digits(para.get("date"));
        String order = Api.str(para.get("absorder"));
        String cls = Api.str(me.get("classid"));
        api.rows("cadre_rollcall").removeIf(c -> cls.equals(Api.str(c.get("clsno"))) && day.equals(digits(c.get("date"))) && order.equals(Api.str(c.get("absorder"))));
        String lsnname = "";
        for (Map<String, Object> l : api.rows("lsnadm")) {
            if (Api.str(l.get("lesson")).equals(order)) lsnname = Api.str(l.get("lesson_name"));
        }
        return api.insert("cadre_rollcall", Api.map("date", day, "clsno", cls, "clsname", me.get("classname"), "absorder", order, "lsnname", lsnname,
                "stdid", role.get("stdid"), "stdname", acc == null ? "" : acc.get("name"), "acr_stdname", acc == null ? "" : acc.get("name"),
                "acr_rollcall_time", now(), "sign_teaid", Api.str(para.get("sign_teaid")), "acr_sign_teaname", para.get("sign_teaname"),
                "acr_sign_status", "0", "absentstds", para.get("absentstds")));
    }

    /** The cadre roll calls waiting for this teacher. */
    private static List<Object> toSign(Api api, Api.Token t) {
        String teaid = t == null ? "" : Api.str(api.role(t).get("teaid"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if (!"0".equals(Api.str(c.get("acr_sign_status")))) continue;
            if (Api.present(c.get("sign_teaid")) && !teaid.equals(Api.str(c.get("sign_teaid")))) continue;
            out.add(c);
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static String digits(Object o) {
        return Api.str(o).replaceAll("[^0-9]", "");
    }

    /** The student row of this stdid, else an empty row. */
    static Map<String, Object> student(Api api, Object stdid) {
        for (Map<String, Object> s : api.rows("student")) {
            if (Api.str(s.get("stdid")).equals(Api.str(stdid))) return s;
        }
        return new LinkedHashMap<>();
    }

    /** The name of an absence type (selectoption rows of type abslib). */
    static String abslibName(Api api, Object abslib) {
        for (Map<String, Object> o : api.rows("selectoption")) {
            if ("abslib".equals(Api.str(o.get("type"))) && Api.str(o.get("value")).equals(Api.str(abslib))) return Api.str(o.get("name"));
        }
        return "";
    }

    /** Leaves still waiting for audit (not approved "9", returned "2" or revoked), of the tutor's class for a tutor. */
    private static List<Object> pending(Api api, Api.Token t) {
        String cls = t == null ? "" : Api.str(api.role(t).get("pro_classid"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("stdleave")) {
            String sign = Api.str(l.get("sign_status"));
            if (sign.equals("2") || sign.equals("9") || "1".equals(Api.str(l.get("del")))) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(l.get("classno")))) continue;
            out.add(l);
        }
        return out;
    }

    /** Leaves whose days hold the date asked (sdate), of the class asked (clsno). */
    private static List<Object> ofDay(Api api, Map<String, Object> para) {
        String day = digits(para.get("sdate"));
        String cls = Api.str(para.get("clsno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("stdleave")) {
            String from = digits(l.get("sdate"));
            String to = Api.present(l.get("edate")) ? digits(l.get("edate")) : from;
            if (!day.isEmpty() && (from.compareTo(day) > 0 || to.compareTo(day) < 0)) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(l.get("classno")))) continue;
            out.add(l);
        }
        return out;
    }

    /** Approves the leave (sign_status 9), or with result 2 returns it with its memo (sign_status 2). */
    private static int audit(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = api.role(Api.need(t));
        Map<String, Object> acc = api.account(t.account);
        boolean back = "2".equals(Api.str(para.get("result")));
        int n = 0;
        for (Map<String, Object> l : api.rows("stdleave")) {
            if (!Api.str(l.get("id")).equals(Api.str(para.get("id")))) continue;
            l.put("result", back ? "2" : "1");
            l.put("sign_status", back ? "2" : "9");
            if (back) l.put("sign_memo", Api.str(para.get("sign_memo")));
            l.put("last_sign_posname", role.get("posname"));
            l.put("last_sign_teaname", acc == null ? "" : acc.get("name"));
            l.put("sign_time", now());
            n++;
        }
        return n;
    }

    /** A new leave, joined with its student and type, and its applicant; it waits for audit. */
    private static Map<String, Object> apply(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> std = student(api, para.get("stdid"));
        Map<String, Object> row = new LinkedHashMap<>(para);
        row.remove("method");
        row.put("schno", std.get("schno"));
        row.put("stdname", std.get("stdname"));
        row.put("stdno", std.get("seatno"));
        row.put("classno", std.get("classid"));
        row.put("classname", std.get("classname"));
        row.put("abslibname", abslibName(api, para.get("abslib")));
        row.put("sdate", digits(para.get("sdate")));
        row.put("edate", digits(para.get("edate")));
        if (t != null) {
            Map<String, Object> acc = api.account(t.account);
            row.put("con_pos_name", api.role(t).get("posname"));
            row.put("con_username", acc == null ? "" : acc.get("name"));
        }
        row.put("lsnmemo", Api.str(para.get("reason")));
        row.put("con_time", now());
        row.put("status", "0");
        row.put("sign_status", "1");
        row.put("days", 1);
        return api.insert("stdleave", row);
    }
}
