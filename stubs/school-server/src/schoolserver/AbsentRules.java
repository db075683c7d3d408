// Stand-in for the school's web API: the attendance part's (web-absent) rules where the generic ones fall short.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Leaves (audit, joins, day filter), stats, the day's roll calls, cadre roll calls, arrivals and leave reminders, computed from the rows. */
final class AbsentRules implements Rules {

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        // a parent's (or student's) own child, for the child's arrival records
        if (p.endsWith("scss-app/parrel/select") && t != null) {
            Map<String, Object> std = student(api, api.role(t).get("stdid"));
            return Api.json(200, Api.ok(std.isEmpty() ? List.of() : List.of(Api.map("id", Long.parseLong(Api.str(std.get("stdid"))),
                    "stdid", std.get("stdid"), "name", std.get("stdname"), "classname", std.get("classname"))), null));
        }
        // the high-school roll call's sign-on: a one-time token of five minutes, in the url the browser opens
        if (p.equals("web-app_program/service/oauth_data/qrcode_sso/insert") && "ntpc_highschool_login".equals(Api.str(r.para.get("method")))) {
            String token = java.util.UUID.randomUUID().toString();
            Map<String, Object> row = api.insert("qrcode_sso", Api.map("method", "ntpc_highschool_login", "target", Api.str(r.para.get("target")),
                    "account", t == null ? "" : t.account, "token", token,
                    "end_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 5 * 60 * 1000L))));
            Map<String, Object> reply = Api.value(1, row.get("id"));
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) reply.get("result");
            result.put("extra", Api.map("url", r.base + "web-app_program/public/sso?target=" + Api.str(r.para.get("target")) + "&token=" + token));
            return Api.json(200, reply);
        }
        if (!p.startsWith("web-absent/service/oauth_data/")) return null;
        String res = p.substring("web-absent/service/oauth_data/".length());
        String method = Api.str(r.para.get("method"));
        if (res.equals("stdleave/select") && method.equals("unapproved")) return Api.json(200, Api.ok(pending(api, t), null));
        if (res.equals("stdleave/select") && method.equals("normal")) return Api.json(200, Api.ok(ofDay(api, r.para, t == null ? "" : Api.str(api.role(t).get("schno"))), null));
        if (res.equals("stdleave/update") && method.equals("auditleave")) return Api.json(200, Api.value(audit(api, r.para, t), 0L));
        if (res.equals("stdleave/insert")) return Api.json(200, Api.value(1, apply(api, r.para, t).get("id")));
        if (res.equals("stabsentlsn/update")) return Api.json(200, Api.value(mark(api, r.para, t), 0L));
        if (res.equals("selectoption/select") && Api.present(r.para.get("student"))) return classRoll(api, r, t);
        if (res.equals("lsnadm/select") && method.equals("getStdLsn")) return Api.json(200, Api.ok(stdLessons(api, r.para), null));
        if (res.equals("lsnadm/select") && method.isEmpty()) return dayLessons(api, r, t);
        if (res.equals("nabsdate/select") && method.equals("daystats")) return dayStats(api, r, t);
        if (res.equals("stdattend/select") && method.equals("getAllRollCallData")) return Api.json(200, Api.ok(schoolRoll(api, r.para, t), null));
        if (res.equals("smscalc/select") && method.equals("getCalcList")) return Api.json(200, Api.ok(calcList(api, r.para, t), null));
        if (res.equals("smscalc/select") && method.equals("getCalcDetail")) return Api.json(200, Api.ok(calcDetail(api, r.para), null));
        if (res.equals("cadre_rollcall/select") && method.equals("cadreRollCall")) return Api.json(200, Api.value(1, cadre(api, r.para, t).get("id")));
        if (res.equals("cadre_rollcall/select") && method.equals("getSignRollCallDatas")) return Api.json(200, Api.ok(toSign(api, t), null));
        if (res.equals("stop_lsn/select") || res.equals("stop_lsn/update")) return stopLsn(api, r.para, method, t);
        if (res.equals("rfid_absent_complement_for_app/insert")) return Api.json(200, Api.value(1, signIns(api, r.para).get("id")));
        if (res.equals("rfidattend/select")) return Api.json(200, Api.ok(arrivals(api, r.para, t), null));
        if (res.equals("rfid_attend_student/select")) return Api.json(200, Api.ok(stdArrivals(api, r.para, t), null));
        if (res.equals("rfidattendgroup/select")) return Api.json(200, Api.ok(arrivalGroups(api, r.para, t), null));
        if (res.equals("notification/insert") && method.equals("stdleave_remind")) return Api.json(200, remind(api, r.para, t));
        if (res.equals("notification/select") && method.equals("par_record")) return Api.json(200, Api.ok(reminders(api, r.para, t), null));
        return null;
    }

    // ---- card arrivals: one row a student and day (rfidattend), made from the synced sign-ins of the student's card (rfidcard)

    /** Stores the synced sign-ins; each card's first sign-in of a day is its arrival (late after 08:00), a later one its leaving. */
    private static Map<String, Object> signIns(Api api, Map<String, Object> para) {
        Map<String, Object> stored = api.insert("rfid_absent_complement_for_app", para);
        if (!(para.get("sign_infos") instanceof List)) return stored;
        for (Object o : (List<?>) para.get("sign_infos")) {
            Map<?, ?> info = (Map<?, ?>) o;
            String when = digits(info.get("sign_time"));
            if (when.length() < 12) continue;
            for (Map<String, Object> card : api.rows("rfidcard")) {
                if (!Api.str(card.get("card_no")).equals(Api.str(info.get("card_no")))) continue;
                Map<String, Object> std = student(api, card.get("stdid"));
                String day = when.substring(0, 8);
                String hm = when.substring(8, 12);
                Map<String, Object> a = null;
                for (Map<String, Object> x : api.rows("rfidattend")) {
                    if (day.equals(Api.str(x.get("date"))) && Api.str(std.get("stdid")).equals(Api.str(x.get("stdid")))) a = x;
                }
                if (a == null) {
                    api.insert("rfidattend", Api.map("date", day, "stdid", std.get("stdid"), "schno", std.get("schno"), "year", std.get("grade"),
                            "classid", std.get("classid"), "classno", std.get("classcode"), "classname", std.get("classname"), "no", std.get("seatno"),
                            "name", std.get("stdname"), "sign1", hm, "sign1_late", hm.compareTo("0800") > 0 ? "1" : "0"));
                } else {
                    a.put("sign2", hm);
                }
            }
        }
        return stored;
    }

    /** The school's students of a grade or class, with their arrival of the day (null when none). */
    private static List<Map<String, Object>[]> day(Api api, Api.Token t, String day, String year, String cls) {
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Map<String, Object>[]> out = new ArrayList<>();
        for (Map<String, Object> s : api.rows("student")) {
            if (!schno.equals(Api.str(s.get("schno")))) continue;
            if (!year.isEmpty() && !year.equals(Api.str(s.get("grade")))) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(s.get("classid")))) continue;
            Map<String, Object> a = null;
            for (Map<String, Object> x : api.rows("rfidattend")) {
                if (day.equals(digits(x.get("date"))) && Api.str(s.get("stdid")).equals(Api.str(x.get("stdid")))) a = x;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object>[] pair = new Map[]{s, a};
            out.add(pair);
        }
        return out;
    }

    /**
     * A day's students of a grade or class by arrival: late, not arrived (nodata), arrived (reader), left or not (reader2, nodata2), on leave,
     * not arrived but present in the roll call (forget) or with neither a roll call nor a leave (missing), or all.
     */
    private static List<Object> arrivals(Api api, Map<String, Object> para, Api.Token t) {
        String type = Api.str(para.get("type"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object>[] p : day(api, t, digits(para.get("date")), Api.str(para.get("year")), Api.str(para.get("classid")))) {
            Map<String, Object> s = p[0];
            Map<String, Object> a = p[1];
            boolean late = a != null && "1".equals(Api.str(a.get("sign1_late")));
            boolean left = a != null && Api.present(a.get("sign2"));
            if (type.equals("late") && !late || type.equals("nodata") && a != null || type.equals("reader") && a == null) continue;
            if (type.equals("reader2") && !left || type.equals("nodata2") && left || type.equals("leave") && !onLeave(api, s, digits(para.get("date")))) continue;
            if ((type.equals("forget") || type.equals("missing")) && !type.equals(unswiped(api, s, a, digits(para.get("date"))))) continue;
            out.add(Api.map("stdid", s.get("stdid"), "classname", s.get("classname"), "no", s.get("seatno"), "name", s.get("stdname"),
                    "sign1", a == null ? "" : a.get("sign1"), "sign2", a == null ? "" : Api.str(a.get("sign2")), "status_name", late ? "遲到" : a == null ? "未到校" : ""));
        }
        return out;
    }

    /** One student's arrivals of a month; the student is named by grade, class and seat (search). */
    private static List<Object> stdArrivals(Api api, Map<String, Object> para, Api.Token t) {
        String month = digits(para.get("month"));
        String key = Api.str(para.get("search"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : api.rows("rfidattend")) {
            // grade, class (two digits) and seat; a key without its grade names the class and seat
            String k = Api.str(a.get("classno")) + Api.str(a.get("no"));
            if (!key.equals(Api.str(a.get("year")) + k) && !key.equals(k) || !digits(a.get("date")).startsWith(month)) continue;
            if (t != null && !Api.str(api.role(t).get("schno")).equals(Api.str(a.get("schno")))) continue;
            String s1 = Api.str(a.get("sign1"));
            String s2 = Api.str(a.get("sign2"));
            Map<String, Object> row = Api.map("date", a.get("date"), "sign1_late", a.get("sign1_late"), "sign2_early", Api.present(s2) && s2.compareTo("1600") < 0 ? "1" : "0");
            if (!s1.isEmpty()) row.put("sign1_time", digits(a.get("date")) + s1 + "00");
            if (!s2.isEmpty()) row.put("sign2_time", digits(a.get("date")) + s2 + "00");
            out.add(row);
        }
        return out;
    }

    /** The arrival counts: per grade of a day (stats_type 1), per class of a grade or class (0), per day of a week (2). */
    private static List<Object> arrivalGroups(Api api, Map<String, Object> para, Api.Token t) {
        String type = Api.str(para.get("stats_type"));
        String day = digits(para.get("date"));
        List<Object> out = new ArrayList<>();
        if (type.equals("2")) {
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
            java.time.LocalDate d = java.time.LocalDate.parse(day, f);
            java.time.LocalDate end = Api.present(para.get("edate")) ? java.time.LocalDate.parse(digits(para.get("edate")), f) : d;
            for (; !d.isAfter(end); d = d.plusDays(1)) {
                Map<String, Object> g = counts(api, day(api, t, d.format(f), "", ""), d.format(f));
                g.put("stats_type", type);
                g.put("date", d.format(f));
                out.add(g);
            }
            return out;
        }
        Map<String, List<Map<String, Object>[]>> groups = new java.util.TreeMap<>();
        for (Map<String, Object>[] p : day(api, t, day, Api.str(para.get("year")), Api.str(para.get("classid")))) {
            groups.computeIfAbsent(Api.str(p[0].get(type.equals("1") ? "grade" : "classid")), k -> new ArrayList<>()).add(p);
        }
        String[] digitsZh = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        groups.forEach((k, ps) -> {
            Map<String, Object> g = counts(api, ps, day);
            Map<String, Object> s = ps.get(0)[0];
            g.put("stats_type", type);
            g.put("date", day);
            g.put("year", s.get("grade"));
            if (type.equals("1")) {
                int y = Integer.parseInt(Api.str(s.get("grade")));
                g.put("year_name", y < 10 ? digitsZh[y] : String.valueOf(y));
            } else {
                g.put("classid", s.get("classid"));
                g.put("classname", s.get("classname"));
                for (Map<String, Object> c : api.rows("bascls")) {
                    if (Api.str(c.get("classid")).equals(Api.str(s.get("classid"))) && Api.str(c.get("schno")).equals(Api.str(s.get("schno")))) {
                        for (Map<String, Object> st : api.rows("staff")) {
                            if (Api.present(c.get("teaid")) && Api.str(c.get("teaid")).equals(Api.str(st.get("teaid")))) g.put("teaname", st.get("name"));
                        }
                    }
                }
            }
            out.add(g);
        });
        return out;
    }

    private static Map<String, Object> counts(Api api, List<Map<String, Object>[]> ps, String day) {
        long read = 0;
        long late = 0;
        long left = 0;
        long leave = 0;
        long forget = 0;
        long missing = 0;
        for (Map<String, Object>[] p : ps) {
            if (onLeave(api, p[0], day)) leave++;
            String unswiped = unswiped(api, p[0], p[1], day);
            if (unswiped.equals("forget")) forget++;
            if (unswiped.equals("missing")) missing++;
            if (p[1] == null) continue;
            read++;
            if ("1".equals(Api.str(p[1].get("sign1_late")))) late++;
            if (Api.present(p[1].get("sign2"))) left++;
        }
        return Api.map("std_num", (long) ps.size(), "sign1_read", read, "sign1_late", late, "sign1_nodata", ps.size() - read,
                "sign1_leave", leave, "sign1_forget", forget, "sign1_missing", missing, "sign2_read", left, "sign2_nodata", ps.size() - left);
    }

    /**
     * Of a student with no arrival: "forget" when present in the day's roll call (his class's roll call finished, no mark, no leave),
     * "missing" when he has no roll-call mark and no leave at all; else "".
     */
    private static String unswiped(Api api, Map<String, Object> s, Map<String, Object> a, String day) {
        if (a != null || onLeave(api, s, day) || !marks(api, day, "", Api.str(s.get("stdid"))).isEmpty()) return "";
        for (Map<String, Object> d : api.rows("set_nabsdate")) {
            if (Api.str(s.get("classid")).equals(Api.str(d.get("classid"))) && day.equals(Api.str(d.get("date"))) && Api.str(s.get("schno")).equals(Api.str(d.get("schno")))) return "forget";
        }
        return "missing";
    }

    /** Whether the student has a leave of the day that is not returned or revoked. */
    private static boolean onLeave(Api api, Map<String, Object> s, String day) {
        for (Object o : ofDay(api, Api.map("sdate", day), Api.str(s.get("schno")))) {
            Map<?, ?> l = (Map<?, ?>) o;
            if (Api.str(s.get("stdid")).equals(Api.str(l.get("stdid"))) && !"2".equals(Api.str(l.get("sign_status"))) && !"1".equals(Api.str(l.get("del")))) return true;
        }
        return false;
    }

    // ---- the paused-physical-class survey: one row a school's class and day (stop_status "" not answered, "0" normal, "1" paused)

    private static Api.Reply stopLsn(Api api, Map<String, Object> para, String method, Api.Token t) {
        String day = digits(para.get("date"));
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        List<Map<String, Object>> ofDay = new ArrayList<>();
        for (Map<String, Object> c : api.rows("stop_lsn")) {
            if (schno.equals(Api.str(c.get("schno"))) && digits(c.get("date")).startsWith(method.equals("statisticMonth") ? digits(para.get("month")) : day)) ofDay.add(c);
        }
        switch (method) {
            case "setStopLsn": {
                int n = 0;
                for (Map<String, Object> c : ofDay) {
                    if (!Api.str(c.get("clsno")).equals(Api.str(para.get("clsno")))) continue;
                    c.put("stop_status", Api.str(para.get("stop_status")));
                    n++;
                }
                return Api.json(200, Api.value(n, 0L));
            }
            case "date_check": {
                // the day's survey: answered ("1") once every class has answered
                if (ofDay.isEmpty()) return Api.json(200, Api.ok(List.of(), null));
                boolean done = ofDay.stream().allMatch(c -> Api.present(c.get("stop_status")));
                return Api.json(200, Api.ok(List.of(Api.map("date", day, "status", done ? "1" : "0")), null));
            }
            case "statisticDate": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : ofDay) {
                    String st = Api.present(c.get("stop_status")) ? Api.str(c.get("stop_status")) : "3";
                    out.add(Api.map("classname", c.get("clsname"), "clsno", c.get("clsno"), "status", st, "count", st.equals("1") ? (long) classSize(api, c) : 0L));
                }
                return Api.json(200, Api.ok(out, null));
            }
            case "statisticMonth": {
                Map<String, List<Map<String, Object>>> byDay = new java.util.TreeMap<>();
                for (Map<String, Object> c : ofDay) byDay.computeIfAbsent(digits(c.get("date")), k -> new ArrayList<>()).add(c);
                List<Object> out = new ArrayList<>();
                byDay.forEach((d, cls) -> {
                    long undone = cls.stream().filter(c -> !Api.present(c.get("stop_status"))).count();
                    long paused = cls.stream().filter(c -> "1".equals(Api.str(c.get("stop_status")))).count();
                    long stds = cls.stream().filter(c -> "1".equals(Api.str(c.get("stop_status")))).mapToLong(c -> classSize(api, c)).sum();
                    String st = undone > 0 ? "3" : paused == cls.size() ? "1" : paused > 0 ? "2" : "0";
                    out.add(Api.map("date", d, "status", st, "donecount", cls.size() - undone, "undonecount", undone, "cls_count", paused, "std_count", stds));
                });
                return Api.json(200, Api.ok(out, null));
            }
            default:
                return Api.json(200, Api.ok(new ArrayList<Object>(ofDay), null));
        }
    }

    /** How many students the class of this survey row has. */
    private static int classSize(Api api, Map<String, Object> c) {
        int n = 0;
        for (Map<String, Object> s : api.rows("student")) {
            if (Api.str(c.get("clsno")).equals(Api.str(s.get("classid"))) && Api.str(c.get("schno")).equals(Api.str(s.get("schno")))) n++;
        }
        return n;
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
        if (!Api.str(role.get("schno")).equals(Api.str(std.get("schno")))) return;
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
        // the cadre's roll call of this lesson, once the teacher it was sent to passes it, gives its marks
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if (!cls.equals(Api.str(c.get("clsno"))) || !day.equals(digits(c.get("date"))) || !order.equals(Api.str(c.get("absorder")))) continue;
            if (!"0".equals(Api.str(c.get("acr_sign_status"))) || !sentTo(c, role)) continue;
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
        String schno = Api.str(role.get("schno"));
        api.rows("set_nabsdate").removeIf(d -> cls.equals(Api.str(d.get("classid"))) && day.equals(Api.str(d.get("date"))) && order.equals(Api.str(d.get("absorder"))) && schno.equals(Api.str(d.get("schno"))));
        api.insert("set_nabsdate", Api.map("schno", schno, "classid", cls, "date", day, "absorder", order, "ldatetime", now(), "teaname", teaname));
        return 1;
    }

    /** The school's class's finished roll call of a day and lesson ("" the class roll call), else an empty one. */
    private static Map<String, Object> done(Api api, String schno, String cls, String day, String order) {
        for (Map<String, Object> d : api.rows("set_nabsdate")) {
            if (cls.equals(Api.str(d.get("classid"))) && day.equals(Api.str(d.get("date"))) && order.equals(Api.str(d.get("absorder"))) && schno.equals(Api.str(d.get("schno")))) return d;
        }
        return new LinkedHashMap<>();
    }

    /** A staff member's school's classes with their students and those roll-called on the day (the lesson's for type 2): all once it is finished, else those marked.
     *  Without rollcall_type (出缺席's card), the school's class roll call of the day: how many of its classes have finished it and how many have not. */
    private static List<Object> schoolRoll(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        String schno = Api.str(role.get("schno"));
        String day = digits(para.get("date"));
        String order = "2".equals(Api.str(para.get("rollcall_type"))) ? Api.str(para.get("absorder")) : "";
        List<Object> out = new ArrayList<>();
        long complete = 0;
        for (Map<String, Object> c : api.rows("bascls")) {
            if (!"sch".equals(Api.str(role.get("role"))) || !schno.equals(Api.str(c.get("schno")))) continue;
            String cls = Api.str(c.get("classid"));
            boolean finished = !done(api, schno, cls, day, order).isEmpty();
            if (finished) complete++;
            long stds = 0;
            long called = 0;
            for (Map<String, Object> s : api.rows("student")) {
                if (!cls.equals(Api.str(s.get("classid"))) || !schno.equals(Api.str(s.get("schno")))) continue;
                stds++;
                if (finished || marks(api, day, cls, Api.str(s.get("stdid"))).stream().anyMatch(m -> order.isEmpty() || order.equals(Api.str(m.get("absorder"))))) called++;
            }
            out.add(Api.map("clsno", cls, "clsname", c.get("classname"), "classname_new", c.get("classname"), "std_count", stds, "rollcall_count", called));
        }
        if (out.isEmpty() || !Api.str(para.get("rollcall_type")).isEmpty()) return out;
        return new ArrayList<>(List.of(Api.map("name", role.get("schname"), "complete_roll_call", complete, "incomplete_roll_call", out.size() - complete)));
    }

    /** The class roll call screen: every student of the class with the day's marks, leaves and the marks of the cadre roll call sent to the caller. */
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
        Map<String, Object> me = t == null ? Map.of() : api.role(t);
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if (cls.equals(Api.str(c.get("clsno"))) && day.equals(digits(c.get("date"))) && order.equals(Api.str(c.get("absorder"))) && sentTo(c, me)) cadre = c;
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
            for (Object o : ofDay(api, Api.map("sdate", day), schno)) {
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
        extra.put("ldatetime", Api.str(done(api, schno, cls, day, order).get("ldatetime")));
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
        // the class roll call is the caller's own class as its tutor (bascls.teaid); others have none
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        extra.remove("tutor_class");
        for (Map<String, Object> c : api.rows("bascls")) {
            if (Api.present(c.get("teaid")) && Api.str(c.get("teaid")).equals(Api.str(role.get("teaid"))) && Api.str(c.get("schno")).equals(Api.str(role.get("schno")))) extra.put("tutor_class", c.get("classid"));
        }
        if (!extra.containsKey("tutor_class")) extra.remove("tutor_set_nabsdate");
        if (extra.containsKey("tutor_set_nabsdate")) extra.put("tutor_set_nabsdate", done(api, Api.str(role.get("schno")), Api.str(extra.get("tutor_class")), day, ""));
        // the day's lessons of the caller's school (lsnadm_day): his own, every class's (another_class), or one class's lesson (getlsnadm)
        List<Object> lessons = new ArrayList<>();
        for (Map<String, Object> l : api.rows("lsnadm_day")) {
            if (!day.equals(digits(l.get("date"))) || !Api.str(role.get("schno")).equals(Api.str(l.get("schno")))) continue;
            if (Api.present(r.para.get("getlsnadm")) && !Api.matches(l, Api.map("clsno", r.para.get("clsno"), "lesson", r.para.get("lesson")))) continue;
            if (!Api.present(r.para.get("getlsnadm")) && !Api.present(r.para.get("another_class")) && !Api.str(role.get("teaid")).equals(Api.str(l.get("teaid")))) continue;
            Map<String, Object> row = new LinkedHashMap<>(l);
            row.put("set_nabsdate", done(api, Api.str(role.get("schno")), Api.str(l.get("clsno")), day, Api.str(l.get("lesson"))));
            lessons.add(row);
        }
        extra.put("lsnadms", lessons);
        return Api.json(200, reply);
    }

    /** The caller's school's students absent on a day (of the class asked), with their lessons and parents. */
    private static Api.Reply dayStats(Api api, Api.Req r, Api.Token t) {
        String day = digits(r.para.get("date"));
        String cls = Api.str(r.para.get("clsno"));
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        Map<String, Map<String, Object>> byStd = new LinkedHashMap<>();
        for (Map<String, Object> m : marks(api, day, cls, "")) {
            String stdid = Api.str(m.get("stdid"));
            if (!schno.equals(Api.str(student(api, stdid).get("schno")))) continue;
            Map<String, Object> one = byStd.get(stdid);
            if (one == null) {
                Map<String, Object> std = student(api, stdid);
                one = Api.map("id", Long.parseLong(stdid), "name", std.get("stdname"), "classname", std.get("classname"), "no", std.get("seatno"),
                        "year", std.get("year"), "abslib", m.get("abslib"), "abslibname", m.get("abslibname"), "con_username", m.get("con_username"),
                        "con_time", m.get("con_time"), "lsns", new ArrayList<Object>(), "parbasarray", parents(api, stdid));
                byStd.put(stdid, one);
            }
            @SuppressWarnings("unchecked")
            List<Object> lsns = (List<Object>) one.get("lsns");
            lsns.add(m.get("absorder"));
        }
        return Api.json(200, Api.ok(List.of(), Api.map("stds", new ArrayList<Object>(byStd.values()))));
    }

    /** The student's parents with an account: idno, name and parlibno (1 a father, 2 a mother, by the role's relation). */
    private static List<Map<String, Object>> parents(Api api, String stdid) {
        List<Map<String, Object>> parents = new ArrayList<>();
        for (Map<String, Object> a : api.rows("account")) {
            if (!(a.get("roles") instanceof List)) continue;
            for (Object o : (List<?>) a.get("roles")) {
                Map<?, ?> role = (Map<?, ?>) o;
                if ("par".equals(role.get("role")) && stdid.equals(Api.str(role.get("stdid")))) {
                    parents.add(Api.map("idno", a.get("identity"), "name", a.get("name"), "parlibno", "媽媽".equals(role.get("relation")) ? "2" : "1"));
                }
            }
        }
        return parents;
    }

    /**
     * A leave reminder: a 訊息中心 message to the student's parent named (paridno), sent now, whose action opens the leave
     * form for the day's lessons; its rawdata names the parent (history_name, parlibno) for the tutor's history.
     */
    private static Map<String, Object> remind(Api api, Map<String, Object> para, Api.Token t) {
        String stdid = Api.str(para.get("stdid"));
        Map<String, Object> std = student(api, stdid);
        if (t == null || !Api.str(api.role(t).get("schno")).equals(Api.str(std.get("schno")))) return Api.value(0, 0L);
        for (Map<String, Object> p : parents(api, stdid)) {
            if (!Api.str(p.get("idno")).equals(Api.str(para.get("paridno")))) continue;
            String day = digits(para.get("date"));
            String lessons = Api.str(para.get("leave_absorders"));
            String body = std.get("stdname") + " " + day + " 第" + lessons + "節缺曠，請為孩子請假。";
            String now = now();
            Map<String, Object> m = api.insert("appmessage", Api.map("recipient", p.get("idno"), "revrole", "par", "revstdid", stdid,
                    "title", "提醒請假", "sms_title", "提醒請假", "sms_cont", body, "body", body, "is_read", "0", "sms_schsnd", now, "sms_factsnd", now,
                    "send_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                    "rawdata", Json.write(Api.map("module", "web-absent", "action", "morning_stdleave_apply", "actionname", "前往請假", "leave_date", day,
                            "leave_absorders", lessons, "history_stdid", Long.parseLong(stdid), "history_name", p.get("name"), "parlibno", p.get("parlibno")))));
            return Api.value(1, m.get("id"));
        }
        return Api.value(0, 0L);
    }

    /** The leave reminders sent for the caller's school's student (stdid) about the day (date), each with when its parent read it. */
    private static List<Object> reminders(Api api, Map<String, Object> para, Api.Token t) {
        String stdid = Api.str(para.get("stdid"));
        List<Object> out = new ArrayList<>();
        if (t == null || !Api.str(api.role(t).get("schno")).equals(Api.str(student(api, stdid).get("schno")))) return out;
        for (Map<String, Object> m : api.rows("appmessage")) {
            if (!stdid.equals(Api.str(m.get("revstdid"))) || !Api.str(m.get("rawdata")).startsWith("{")) continue;
            Map<?, ?> raw = (Map<?, ?>) Json.parse(Api.str(m.get("rawdata")));
            if (!"morning_stdleave_apply".equals(raw.get("action")) || !digits(para.get("date")).equals(Api.str(raw.get("leave_date")))) continue;
            out.add(Api.map("id", m.get("id"), "sms_factsnd", m.get("sms_factsnd"), "rawdata", m.get("rawdata"), "read_time", Api.str(m.get("read_time"))));
        }
        return out;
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
        String schno = Api.str(me.get("schno"));
        api.rows("cadre_rollcall").removeIf(c -> schno.equals(Api.str(c.get("schno"))) && cls.equals(Api.str(c.get("clsno"))) && day.equals(digits(c.get("date"))) && order.equals(Api.str(c.get("absorder"))));
        String lsnname = lessonName(api, order);
        for (Map<String, Object> l : api.rows("lsnadm_day")) {
            if (Api.str(l.get("lesson")).equals(order) && cls.equals(Api.str(l.get("clsno"))) && schno.equals(Api.str(l.get("schno"))) && day.equals(digits(l.get("date")))) lsnname = Api.str(l.get("lesson_name"));
        }
        return api.insert("cadre_rollcall", Api.map("schno", schno, "date", day, "clsno", cls, "clsname", me.get("classname"), "absorder", order, "lsnname", lsnname,
                "stdid", role.get("stdid"), "stdname", acc == null ? "" : acc.get("name"), "acr_stdname", acc == null ? "" : acc.get("name"),
                "acr_rollcall_time", now(), "sign_teaid", Api.str(para.get("sign_teaid")), "acr_sign_teaname", para.get("sign_teaname"),
                "acr_sign_status", "0", "absentstds", para.get("absentstds")));
    }

    /** The cadre roll calls waiting for this teacher. */
    private static List<Object> toSign(Api api, Api.Token t) {
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : api.rows("cadre_rollcall")) {
            if ("0".equals(Api.str(c.get("acr_sign_status"))) && sentTo(c, role)) out.add(c);
        }
        return out;
    }

    /** Whether the cadre roll call was sent to this teacher: his school's, his teaid. */
    private static boolean sentTo(Map<String, Object> c, Map<String, Object> role) {
        return Api.str(role.get("schno")).equals(Api.str(c.get("schno"))) && Api.present(role.get("teaid")) && Api.str(role.get("teaid")).equals(Api.str(c.get("sign_teaid")));
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static String digits(Object o) {
        return Api.str(o).replaceAll("[^0-9]", "");
    }

    /** The student row of this stdid, else an empty row. */
    static Map<String, Object> student(Api api, Object stdid) {
        return student(api, "stdid", stdid);
    }

    /** The student row whose field holds this value (his "pid", the ID number), else an empty row. */
    static Map<String, Object> student(Api api, String field, Object value) {
        for (Map<String, Object> s : api.rows("student")) {
            if (Api.str(s.get(field)).equals(Api.str(value))) return s;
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

    /** The caller's school's leaves still waiting for audit (not approved "9", returned "2" or revoked), of the tutor's class for a tutor. */
    private static List<Object> pending(Api api, Api.Token t) {
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        String cls = "";
        for (Map<String, Object> c : api.rows("bascls")) {
            if (Api.present(c.get("teaid")) && Api.str(c.get("teaid")).equals(Api.str(role.get("teaid"))) && Api.str(c.get("schno")).equals(Api.str(role.get("schno")))) cls = Api.str(c.get("classid"));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("stdleave")) {
            String sign = Api.str(l.get("sign_status"));
            if (sign.equals("2") || sign.equals("9") || "1".equals(Api.str(l.get("del")))) continue;
            if (!Api.str(role.get("schno")).equals(Api.str(l.get("schno")))) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(l.get("classno")))) continue;
            out.add(length(l));
        }
        return out;
    }

    /**
     * The leave with its length, counted from what was asked for: days from its first to its last day, lessons those
     * its lsn (or absorders) names ("1-4", "1,3,5") each day.
     */
    private static Map<String, Object> length(Map<String, Object> l) {
        Map<String, Object> out = new LinkedHashMap<>(l);
        String from = digits(l.get("sdate"));
        String to = Api.present(l.get("edate")) ? digits(l.get("edate")) : from;
        long days = 0;
        try {
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd");
            days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(from, f), java.time.LocalDate.parse(to, f)) + 1;
            // the leave's days with their lessons, as the lists show them
            List<Object> ary = new ArrayList<>();
            for (java.time.LocalDate d = java.time.LocalDate.parse(from, f); !d.isAfter(java.time.LocalDate.parse(to, f)); d = d.plusDays(1)) {
                ary.add(Api.map("date", d.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd")), "daylsn", "第" + Api.str(Api.present(l.get("lsn")) ? l.get("lsn") : l.get("absorders")) + "節", "actlsn", ""));
            }
            if (!(l.get("aldate_ary") instanceof List)) out.put("aldate_ary", ary);
        } catch (RuntimeException e) {
            // no dates, no days
        }
        long lessons = 0;
        for (String part : Api.str(Api.present(l.get("lsn")) ? l.get("lsn") : l.get("absorders")).split("[,、]")) {
            String[] ends = part.trim().split("-");
            try {
                lessons += ends.length == 2 ? Long.parseLong(ends[1].trim()) - Long.parseLong(ends[0].trim()) + 1 : Long.parseLong(ends[0]) > 0 ? 1 : 0;
            } catch (NumberFormatException e) {
                // not a lesson number
            }
        }
        out.put("days", days);
        out.put("lsns", lessons * Math.max(days, 1));
        return out;
    }

    /** The school's leaves whose days hold the date asked (sdate), of the class asked (clsno). */
    private static List<Object> ofDay(Api api, Map<String, Object> para, String schno) {
        String day = digits(para.get("sdate"));
        String cls = Api.str(para.get("clsno"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("stdleave")) {
            String from = digits(l.get("sdate"));
            String to = Api.present(l.get("edate")) ? digits(l.get("edate")) : from;
            if (!day.isEmpty() && (from.compareTo(day) > 0 || to.compareTo(day) < 0)) continue;
            if (!schno.equals(Api.str(l.get("schno")))) continue;
            if (!cls.isEmpty() && !cls.equals(Api.str(l.get("classno")))) continue;
            out.add(length(l));
        }
        return out;
    }

    /** Approves the caller's school's leave (sign_status 9), or with result 2 returns it with its memo (sign_status 2). */
    private static int audit(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = api.role(Api.need(t));
        Map<String, Object> acc = api.account(t.account);
        boolean back = "2".equals(Api.str(para.get("result")));
        int n = 0;
        for (Map<String, Object> l : api.rows("stdleave")) {
            if (!Api.str(l.get("id")).equals(Api.str(para.get("id"))) || !Api.str(role.get("schno")).equals(Api.str(l.get("schno")))) continue;
            l.put("result", back ? "2" : "1");
            l.put("sign_status", back ? "2" : "9");
            l.put("status", back ? "2" : "1");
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
        return api.insert("stdleave", row);
    }
}
