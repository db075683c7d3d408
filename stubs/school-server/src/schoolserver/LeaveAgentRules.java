// Stand-in for the school's web API: staff leave (web-leave_agent), where the generic rules can't do the server's work.
package schoolserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One set of records: a leave is a reqleave row (with its approval flow); my list, today's list, the
 * approver's pending list and the badges are read from it; its substitutes (switch_info) are kept on it. The lessons a
 * leave's days take come from the school's weekly timetable. A day's clock-in and clock-out is one signlog row,
 * which the sign log lists. Overtime groups and on-duty rows carry their own decision; an overtime entry
 * (reqovertime) its own sign-in and sign-out. The dashboard's statistics are counted from the leaves when asked.
 */
final class LeaveAgentRules implements Rules {
    private static final String BASE = "web-leave_agent/service/oauth_data/";
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    @SuppressWarnings("unchecked")
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (t == null || !r.path.startsWith(BASE)) return null;
        String call = r.path.substring(BASE.length());
        String method = Api.str(r.para.get("method"));
        switch (call) {
            case "req_cycle_date/select":
                return Api.json(200, Api.ok(cycleDates(api, r.para), null));
            case "reqleave/insert":
                return newLeave(api, r, t);
            case "reqleave/update":
                // a revoke request (applyrevoke) of an approved leave goes to the leave's signers (revoke_flow: its steps
                // to sign again), the leave staying approved until they sign it; a cancel (cancelMode 1) cancels the leave
                boolean cancel = Api.str(r.para.get("cancelMode")).equals("1");
                if (!method.equals("applyrevoke") && !cancel) return null;
                long changed = 0;
                for (Map<String, Object> l : api.rows("reqleave")) {
                    if (!Api.str(r.para.get("id")).equals(Api.str(l.get("id")))) continue;
                    if (!cancel && !Api.str(l.get("req_status")).equals("9")) continue;
                    l.put("revoke_apply_reason", r.para.get("revoke_apply_reason"));
                    if (cancel) revoked(l, api.account(t.account).get("name"));
                    else if (!Api.str(l.get("revoke_apply_status")).equals("1")) {
                        List<Object> steps = new ArrayList<>();
                        for (Object o : l.get("approve_flow") instanceof List ? (List<?>) l.get("approve_flow") : List.of()) {
                            steps.add(Api.map("posid", ((Map<?, ?>) o).get("posid"), "pos_desc", ((Map<?, ?>) o).get("pos_desc"), "result", "0", "result_desc", "待簽核", "memo", ""));
                        }
                        l.put("revoke_flow", steps);
                        l.put("revoke_apply_status", "1");
                    }
                    changed++;
                }
                return Api.json(200, Api.value(changed, 0L));
            case "reqleave/select":
                // one leave (reqleave_id: its id); download: the uuid of the file that the leave (its eid) keeps under
                // file_key ("1" to "3": file1 to file3)
                if (Api.present(r.para.get("reqleave_id"))) return Api.json(200, Api.ok(api.select("reqleave", Api.map("id", r.para.get("reqleave_id"))), null));
                if (!method.equals("download")) return null;
                for (Map<String, Object> l : api.rows("reqleave")) {
                    if (!Api.present(r.para.get("eid")) || !Api.str(r.para.get("eid")).equals(Api.str(l.get("eid")))) continue;
                    String key = Api.str(r.para.get("file_key")), at = Api.str(l.get(key.matches("[123]") ? "file" + key : key));
                    return Api.json(200, Api.ok(new ArrayList<>(), Api.map("uuid", at.replaceFirst(".*open/file/d/", "").split("/")[0])));
                }
                return Api.json(200, Api.ok(new ArrayList<>(), null));
            case "reqleave_list/select":
                return Api.json(200, Api.ok(leaveList(api, r.para, method, Api.str(api.role(t).get("schno"))), null));
            case "approve_list/select":
                // status "1": the leaves this position has signed (the old menu's sign record); else those awaiting it
                if (Api.str(r.para.get("status")).equals("1")) return Api.json(200, Api.ok(signed(api, Api.str(r.para.get("posid")), Api.str(api.role(t).get("schno"))), null));
                return Api.json(200, Api.ok(pending(api, Api.str(r.para.get("posid")), Api.str(api.role(t).get("schno"))), null));
            case "approve_result/update":
                return Api.json(200, Api.value(decide(api, r.para), 0L));
            case "reqovertime_approve_list/select":
                // the on-duty rows of the caller's school that await his position
                r.para.putAll(Api.map("schno", api.role(t).get("schno"), "approve_posid", api.role(t).get("posid")));
                return null;
            case "approve_count_unsigned/select":
                return Api.json(200, Api.ok(List.of(counts(api, Api.str(r.para.get("posid")), Api.str(api.role(t).get("schno")))), null));
            case "approveresultreqovertimegroup/update":
            case "approveresultreqovertimegroup2/update":
                return Api.json(200, Api.value(decideGroup(api, r.para), 0L));
            case "reqovertimegroup/select":
                if (!method.equals("sign")) return null;
                List<Object> open = new ArrayList<>();
                for (Object o : api.select("reqovertimegroup", Api.map("pay", r.para.get("pay"), "schno", api.role(t).get("schno"), "approve_posid", api.role(t).get("posid")))) {
                    if (!Api.present(((Map<?, ?>) o).get("result"))) open.add(o);
                }
                return Api.json(200, Api.ok(open, null));
            case "reqovertimegroup/update":
                if (!method.equals("punchin") && !method.equals("punchout")) return null;
                return overtimePunch(api, r.para, method.equals("punchin"));
            case "signlog/update":
                if (!method.equals("punchin") && !method.equals("punchout")) return null;
                Map<String, Object> done = Api.value(1, punch(api, t, method.equals("punchin")).get("id"));
                // the stand-in's callers reach it on the loopback address
                ((Map<String, Object>) done.get("result")).put("extra", Api.map("teaname", api.account(t.account).get("name"),
                        "ip", "127.0.0.1", "timestring", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
                return Api.json(200, done);
            case "signlog/select":
                if (!method.isEmpty()) return null;
                Map<String, Object> day = today(api, teaid(api, t));
                Map<String, Object> role = api.role(t);
                String out = hm(statue(api, Api.str(role.get("teaid"))), "pm_detatch");
                return Api.json(200, Api.ok(new ArrayList<>(), Api.map("punchin", day == null ? "" : Api.str(day.get("signin_time")),
                        "punchout", day == null ? "" : Api.str(day.get("signout_time")), "punchout_time", out.replace(":", ""))));
            case "dashboard/select":
                return dashboard(api, r, t);
            case "check_is_alle_ip_address/select":
                // getIP: the caller's address (the stand-in's callers reach it on the loopback address)
                if (!Api.str(r.para.get("getip")).equals("1")) return null;
                return Api.json(200, Api.ok(new ArrayList<>(), Api.map("ip", "127.0.0.1")));
            case "goabroad/select":
                if (!method.equals("normal")) return null;
                return Api.json(200, Api.ok(abroad(api, r.para), null));
            case "goabroad/insert":
                Map<String, Object> reg = api.insert("goabroad", r.para);
                reg.put("revoked", "0");
                reg.put("submit_teaname", api.account(t.account).get("name"));
                reg.put("submit_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
                return Api.json(200, Api.value(1, reg.get("id")));
            case "goabroad/update":
                if (!method.equals("revoke")) return null;
                long revoked = 0;
                for (Map<String, Object> g : api.rows("goabroad")) {
                    if (Api.str(r.para.get("id")).equals(Api.str(g.get("id")))) {
                        g.put("revoked", "1");
                        revoked++;
                    }
                }
                return Api.json(200, Api.value(revoked, 0L));
            case "sublsn/select":
                // the teacher's lessons of his school on the leave's days (date_info), from the weekly timetable
                return Api.json(200, Api.ok(lessons(api, Api.str(r.para.get("teaid")), r.para.get("date_info"), Api.str(api.role(t).get("schno"))), null));
            case "reqleave_tool/select":
                if (!method.equals("getUnavailableSubTeacherList2")) return null;
                return Api.json(200, Api.ok(unavailable(api, r.para.get("jary"), teaid(api, t), Api.str(api.role(t).get("schno"))), null));
            case "teainfo/select":
                // subdate: the school's teachers who may take the caller's lessons (the caller's colleagues), by name
                if (Api.str(r.para.get("subdate")).equals("1") && !Api.present(r.para.get("teaid"))) {
                    List<Object> colleagues = new ArrayList<>();
                    for (Map<String, Object> s : api.rows("staff")) {
                        if (!Api.str(s.get("schno")).equals(Api.str(api.role(t).get("schno"))) || Api.str(s.get("teaid")).equals(teaid(api, t))) continue;
                        if (Api.present(r.para.get("keyword")) && !Api.str(s.get("name")).contains(Api.str(r.para.get("keyword")))) continue;
                        colleagues.add(Api.map("teaid", s.get("teaid"), "teaname", s.get("name"), "posname", s.get("posname")));
                    }
                    return Api.json(200, Api.ok(colleagues, null));
                }
                // the teacher's staff row with the leave settings kept for the teacher (tea_statue)
                String tid = Api.present(r.para.get("teaid")) ? Api.str(r.para.get("teaid")) : teaid(api, t);
                Map<String, Object> info = new LinkedHashMap<>(statue(api, tid));
                Map<String, Object> member = staff(api, tid);
                if (member != null) info.putAll(member);
                return Api.json(200, Api.ok(List.of(info), null));
            case "schposition/select":
                return Api.json(200, Api.ok(departments(api, Api.str(api.role(t).get("schno"))), null));
            case "signlog_st/select":
                List<Object> own = new ArrayList<>();
                String who = Api.present(r.para.get("teaid")) ? Api.str(r.para.get("teaid")) : teaid(api, t);
                for (Map<String, Object> row : api.rows("signlog")) {
                    if (who.equals(Api.str(row.get("teaid")))) own.add(0, row);
                }
                return Api.json(200, Api.ok(own, null));
            default:
                return null;
        }
    }

    private static String teaid(Api api, Api.Token t) {
        return Api.str(api.role(t).get("teaid"));
    }

    /** The registrations overlapping the dates sent, of the people sent (all when none), without the revoked ones when asked. */
    private static List<Object> abroad(Api api, Map<String, Object> p) {
        List<String> who = new ArrayList<>();
        if (p.get("teaids") instanceof List) who = Api.texts(p.get("teaids"));
        else if (Api.present(p.get("teaids"))) who = List.of(Api.str(p.get("teaids")).split(","));
        String from = Api.str(p.get("sdate")).replace("-", "");
        String to = Api.str(p.get("edate")).replace("-", "");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : api.rows("goabroad")) {
            if (!who.isEmpty() && !who.contains(Api.str(g.get("teaid")))) continue;
            if (!from.isEmpty() && Api.str(g.get("edate")).compareTo(from) < 0) continue;
            if (!to.isEmpty() && Api.str(g.get("sdate")).compareTo(to) > 0) continue;
            if (Api.str(p.get("excluderevoke")).equals("1") && Api.str(g.get("revoked")).equals("1")) continue;
            out.add(g);
        }
        return out;
    }

    /** The school's departments, each with its positions (dept_list, pos_list). */
    private static List<Object> departments(Api api, String schno) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : api.rows("dept_list")) {
            if (!schno.equals(Api.str(d.get("schno")))) continue;
            List<Object> positions = new ArrayList<>();
            for (Map<String, Object> p : api.rows("pos_list")) {
                if (schno.equals(Api.str(p.get("schno"))) && Api.str(d.get("dept_id")).equals(Api.str(p.get("dept_id")))) {
                    positions.add(Api.map("pos_id", p.get("pos_id"), "pos_name", p.get("pos_name")));
                }
            }
            out.add(Api.map("dept_id", d.get("dept_id"), "dept_name", d.get("dept_name"), "positions", positions));
        }
        return out;
    }

    // ---- substitutes

    private static LocalDate day(Object stamp) {
        String d = Api.str(stamp).replace("-", "");
        try {
            return d.length() < 8 ? null : LocalDate.parse(d.substring(0, 8), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The timetable's lessons of the school on this day (its weekday), of one teacher (null: all) and lesson (null: all). */
    private static List<Map<String, Object>> timetable(Api api, String schno, String teaid, LocalDate d, String lesson) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("timetable")) {
            if (!schno.equals(Api.str(l.get("schno"))) || !Api.str(l.get("weekdays")).contains(String.valueOf(d.getDayOfWeek().getValue()))) continue;
            if ((teaid == null || teaid.equals(Api.str(l.get("teaid")))) && (lesson == null || lesson.equals(Api.str(l.get("lesson"))))) out.add(l);
        }
        out.sort((a, b) -> num(a.get("lesson")) - num(b.get("lesson")));
        return out;
    }

    /** Each day of the leave (date, with its start_hr and end_hr), the teacher's lessons that fall within its hours. */
    private static List<Object> lessons(Api api, String teaid, Object dates, String schno) {
        List<Object> out = new ArrayList<>();
        if (!(dates instanceof List)) return out;
        for (Object o : (List<?>) dates) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> e = (Map<?, ?>) o;
            LocalDate d = day(Api.present(e.get("date")) ? e.get("date") : e.get("start_date"));
            if (d == null) continue;
            String from = Api.present(e.get("start_hr")) ? Api.str(e.get("start_hr")) : "0000";
            String to = Api.present(e.get("end_hr")) ? Api.str(e.get("end_hr")) : "2400";
            for (Map<String, Object> l : timetable(api, schno, teaid, d, null)) {
                if (Api.str(l.get("lsn_stime")).compareTo(to) >= 0 || Api.str(l.get("lsn_etime")).compareTo(from) <= 0) continue;
                Map<String, Object> row = new LinkedHashMap<>(l);
                row.remove("id");
                row.remove("weekdays");
                row.put("lsn_date", d.format(YMD));
                out.add(row);
            }
        }
        return out;
    }

    /**
     * The teachers of the school who can't take the lessons sent (jary: org_date, lesson): those with a lesson of their
     * own then, those on leave that day and those already arranged as a substitute then; each once, with the reasons.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> unavailable(Api api, Object jary, String applicant, String schno) {
        Map<String, List<String>> why = new LinkedHashMap<>();
        if (!(jary instanceof List)) return new ArrayList<>();
        for (Object o : (List<?>) jary) {
            if (!(o instanceof Map)) continue;
            LocalDate d = day(((Map<?, ?>) o).get("org_date"));
            String lesson = Api.str(((Map<?, ?>) o).get("lesson"));
            if (d == null) continue;
            String when = d.getMonthValue() + "/" + d.getDayOfMonth();
            for (Map<String, Object> l : timetable(api, schno, null, d, lesson)) {
                why.computeIfAbsent(Api.str(l.get("teaid")), k -> new ArrayList<>()).add(when + " " + l.get("lesson_desc") + "有課");
            }
            for (Map<String, Object> s : api.rows("staff")) {
                if (schno.equals(Api.str(s.get("schno"))) && onLeave(api, Api.str(s.get("teaid")), d)) {
                    why.computeIfAbsent(Api.str(s.get("teaid")), k -> new ArrayList<>()).add(when + " 請假");
                }
            }
            for (Map<String, Object> leave : api.rows("reqleave")) {
                if (!schno.equals(Api.str(leave.get("schno"))) || List.of("2", "3", "-9").contains(Api.str(leave.get("req_status")))) continue;
                if (!(leave.get("switch_info") instanceof List)) continue;
                for (Object x : (List<Object>) leave.get("switch_info")) {
                    Map<String, Object> sub = x instanceof Map ? (Map<String, Object>) x : Map.of();
                    if (!Api.present(sub.get("sub_teaid")) || !d.format(YMD).equals(Api.str(sub.get("lsn_date"))) || !lesson.equals(Api.str(sub.get("lesson")))) continue;
                    why.computeIfAbsent(Api.str(sub.get("sub_teaid")), k -> new ArrayList<>()).add(when + " " + sub.get("lesson_desc") + "已排代課");
                }
            }
        }
        why.remove(applicant);
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : why.entrySet()) {
            Map<String, Object> member = staff(api, e.getKey());
            out.add(Api.map("teaid", e.getKey(), "teaname", member == null ? "" : member.get("name"), "tealib", "00",
                    "reason", String.join("、", new java.util.LinkedHashSet<>(e.getValue()))));
        }
        return out;
    }

    // ---- the statistics

    /**
     * The stored dashboard with its figures counted now: the school year's and the calendar year's ranges of
     * today, the teacher's overtime of today (mytodayots), and each leave type's used days and hours, summed
     * from the teacher's leaves in the school year (not refused, returned or cancelled).
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply dashboard(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> reply = (Map<String, Object>) Json.parse(new String(api.generic(r, t).body, java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Object> result = (Map<String, Object>) reply.get("result");
        if (!(result.get("extra") instanceof Map)) return Api.json(200, reply);
        Map<String, Object> extra = (Map<String, Object>) result.get("extra");
        LocalDate today = LocalDate.now();
        LocalDate from = LocalDate.of(today.getMonthValue() >= 8 ? today.getYear() : today.getYear() - 1, 8, 1);
        String start = from.format(YMD);
        String end = from.plusYears(1).minusDays(1).format(YMD);
        extra.put("reqleave_statistics_date", Api.map("statistic_start_date", start, "statistic_end_date", end,
                "balance_sdate", today.getYear() + "0101", "balance_edate", today.getYear() + "1231"));
        String teaid = Api.present(r.para.get("teaid")) ? Api.str(r.para.get("teaid")) : teaid(api, t);
        List<Object> overtime = new ArrayList<>();
        for (Map<String, Object> o : api.rows("reqovertime")) {
            if (teaid.equals(Api.str(o.get("teaid"))) && today.format(YMD).equals(Api.str(o.get("req_date")))) overtime.add(o);
        }
        extra.put("mytodayots", overtime);
        if (!(extra.get("reqleave_statistics") instanceof List)) return Api.json(200, reply);
        for (Object o : (List<Object>) extra.get("reqleave_statistics")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> type = (Map<String, Object>) o;
            int days = 0;
            int mins = 0;
            for (Map<String, Object> l : api.rows("reqleave")) {
                String day = Api.str(l.get("req_start"));
                day = day.length() < 8 ? "" : day.substring(0, 8);
                if (!teaid.equals(Api.str(l.get("teaid"))) || !Api.str(type.get("no")).equals(Api.str(l.get("reqclassify_no")))) continue;
                if (List.of("0", "2", "3", "-9").contains(Api.str(l.get("req_status"))) || day.compareTo(start) < 0 || day.compareTo(end) > 0) continue;
                days += num(l.get("req_total_day"));
                mins += 60 * num(l.get("req_total_hour")) + num(l.get("req_total_min"));
            }
            type.put("used_days", String.valueOf(days));
            type.put("used_hrs", String.valueOf(mins / 60));
        }
        return Api.json(200, reply);
    }

    // ---- the length of a requested range

    /**
     * One entry a working day of the range (weekends only with "holiday", only the weekdays of cycle_day_str
     * when sent): its working time within the teacher's attendance hours, a whole day when it covers them;
     * can_leave where the teacher already has a leave that day.
     */
    private static List<Object> cycleDates(Api api, Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        LocalDate start;
        LocalDate end;
        try {
            start = LocalDate.parse(Api.str(p.get("start_date")), YMD);
            end = LocalDate.parse(Api.str(p.get("end_date")), YMD);
        } catch (RuntimeException e) {
            throw new Api.Fail(400, "0x1400: 請假日期設定錯誤");
        }
        Map<String, Object> st = statue(api, Api.str(p.get("teaid")));
        int amIn = minutes(st, "am_attatch");
        int amOut = minutes(st, "am_detatch");
        int pmIn = minutes(st, "pm_attatch");
        int pmOut = minutes(st, "pm_detatch");
        int whole = amOut - amIn + pmOut - pmIn;
        String type = Api.str(p.get("day_type"));
        String cycle = Api.str(p.get("cycle_day_str"));
        boolean holiday = Api.truthy(p.get("holiday"));
        boolean lunch = Api.truthy(p.get("count_break"));
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            boolean weekend = d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
            if (weekend && !holiday) continue;
            if (!cycle.isEmpty() && !cycle.contains(String.valueOf(d.getDayOfWeek().getValue() % 7))) continue;
            int from;
            int to;
            switch (type) {
                case "1":
                    from = amIn;
                    to = amOut;
                    break;
                case "2":
                    from = pmIn;
                    to = pmOut;
                    break;
                case "3":
                    from = d.equals(start) ? 60 * num(p.get("start_hr")) + num(p.get("start_min")) : amIn;
                    to = d.equals(end) ? 60 * num(p.get("end_hr")) + num(p.get("end_min")) : pmOut;
                    break;
                default:
                    from = amIn;
                    to = pmOut;
            }
            int worked = lunch ? Math.max(0, to - from)
                    : Math.max(0, Math.min(to, amOut) - Math.max(from, amIn)) + Math.max(0, Math.min(to, pmOut) - Math.max(from, pmIn));
            boolean day = worked >= whole;
            Map<String, Object> e = Api.map("date", d.format(YMD), "start_date", d.format(YMD), "end_date", d.format(YMD),
                    "day_type", type, "start_hr", hhmm(from), "end_hr", hhmm(to), "start_hr_desc", clock(from), "end_hr_desc", clock(to),
                    "total_days", day ? 1L : 0L, "total_hours", day ? 0L : (long) (worked / 60), "total_mins", day ? 0L : (long) (worked % 60));
            if (onLeave(api, Api.str(p.get("teaid")), d)) e.put("can_leave", false);
            out.add(e);
        }
        return out;
    }

    private static boolean onLeave(Api api, String teaid, LocalDate d) {
        String day = d.format(YMD);
        for (Map<String, Object> l : api.rows("reqleave")) {
            if (!teaid.equals(Api.str(l.get("teaid"))) || List.of("0", "-9").contains(Api.str(l.get("req_status")))) continue;
            String s = Api.str(l.get("req_start"));
            String e = Api.str(l.get("req_end"));
            if (s.length() >= 8 && e.length() >= 8 && s.substring(0, 8).compareTo(day) <= 0 && e.substring(0, 8).compareTo(day) >= 0) return true;
        }
        return false;
    }

    /** The teacher's attendance hours (tea_statue), else the first teacher's. */
    private static Map<String, Object> statue(Api api, String teaid) {
        List<Map<String, Object>> rows = api.rows("tea_statue");
        for (Map<String, Object> s : rows) {
            if (teaid.equals(Api.str(s.get("teaid")))) return s;
        }
        return rows.isEmpty() ? Api.map("am_attatch_hr", "08", "am_detatch_hr", "12", "pm_attatch_hr", "13", "pm_detatch_hr", "16") : rows.get(0);
    }

    private static int minutes(Map<String, Object> st, String key) {
        return 60 * num(st.get(key + "_hr")) + num(st.get(key + "_min"));
    }

    private static String hm(Map<String, Object> st, String key) {
        return clock(minutes(st, key));
    }

    private static int num(Object o) {
        try {
            return Integer.parseInt(Api.str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String hhmm(int m) {
        return String.format("%02d%02d", m / 60, m % 60);
    }

    private static String clock(int m) {
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    // ---- leaves and their approval

    /** Stores the leave as sent, with what the server adds: the applicant's name, its length, its status and the principal's step to sign. */
    private static Api.Reply newLeave(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> role = api.role(t);
        Map<String, Object> row = api.insert("reqleave", r.para);
        String teaid = Api.str(row.get("teaid"));
        Map<String, Object> staff = staff(api, teaid);
        if (!Api.present(row.get("teaname"))) row.put("teaname", staff == null ? api.account(t.account).get("name") : staff.get("name"));
        row.put("posname", staff == null ? role.get("posname") : staff.get("posname"));
        row.put("schno", role.get("schno"));
        long d = 0, h = 0, m = 0;
        if (row.get("date_info") instanceof List) {
            for (Object o : (List<?>) row.get("date_info")) {
                if (!(o instanceof Map)) continue;
                d += num(((Map<?, ?>) o).get("total_day"));
                h += num(((Map<?, ?>) o).get("total_hour"));
                m += num(((Map<?, ?>) o).get("total_min"));
            }
        }
        row.put("req_total_day", String.valueOf(d));
        row.put("req_total_hour", String.valueOf(h));
        row.put("req_total_min", String.valueOf(m));
        for (Map<String, Object> c : api.rows("reqclassify")) {
            if (Api.str(c.get("no")).equals(Api.str(row.get("reqclassify_no"))) && !Api.present(row.get("reqclassify_name"))) row.put("reqclassify_name", c.get("name"));
        }
        // a leave saved (catagory 1, 儲存) is a draft, not yet sent for signing
        boolean draft = Api.str(row.get("catagory")).equals("1");
        row.put("catagory_desc", draft ? "儲存" : "送出");
        row.put("req_status", draft ? "0" : "1");
        row.put("eid", java.util.UUID.randomUUID().toString());
        row.put("submit_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        List<Object> flow = new ArrayList<>();
        for (Map<String, Object> s : api.rows("staff")) {
            if (Api.str(s.get("schno")).equals(Api.str(role.get("schno"))) && "校長".equals(s.get("posname"))) {
                flow.add(Api.map("posid", s.get("posid"), "pos_desc", s.get("posname"), "result", "0", "result_desc", "待簽核", "memo", ""));
            }
        }
        row.put("approve_flow", flow);
        return Api.json(200, Api.value(1, row.get("id")));
    }

    private static Map<String, Object> staff(Api api, String teaid) {
        for (Map<String, Object> s : api.rows("staff")) {
            if (teaid.equals(Api.str(s.get("teaid")))) return s;
        }
        return null;
    }

    private static final Map<String, String> STATUS = Map.of("0", "草稿", "1", "簽核中", "2", "不同意", "3", "退回", "9", "已核准", "-1", "撤銷申請中",
            "-2", "撤銷申請中", "-9", "註銷");

    /** A revoke request's state (revoke_apply_status) as the approver's list words it: pending, refused (passed: 註銷). */
    private static final Map<String, String> REVOKE = Map.of("1", " (註銷申請中)", "2", " (註銷申請退回)");

    /** The leave as the lists show it: its type and status names (with its revoke request's state) and its dates. */
    private static Map<String, Object> listed(Map<String, Object> l) {
        Map<String, Object> o = new LinkedHashMap<>(l);
        o.put("classify_name", l.get("reqclassify_name"));
        o.put("status_name", STATUS.getOrDefault(Api.str(l.get("req_status")), "") + REVOKE.getOrDefault(Api.str(l.get("revoke_apply_status")), ""));
        o.put("sdate", dashed(Api.str(l.get("req_start"))));
        o.put("edate", dashed(Api.str(l.get("req_end"))));
        return o;
    }

    private static String dashed(String stamp) {
        return stamp.length() < 8 ? stamp : stamp.substring(0, 4) + "-" + stamp.substring(4, 6) + "-" + stamp.substring(6, 8);
    }

    /**
     * getTodayList: the school's leaves covering today, not cancelled or drafts; else (getReqleaveList) the teacher's own,
     * newest first, of the type and within the dates sent.
     */
    private static List<Object> leaveList(Api api, Map<String, Object> p, String method, String schno) {
        List<Object> out = new ArrayList<>();
        String today = DASHED.format(LocalDate.now());
        for (Map<String, Object> l : api.rows("reqleave")) {
            Map<String, Object> o = listed(l);
            String s = Api.str(o.get("sdate"));
            String e = Api.str(o.get("edate"));
            if (method.equals("getTodayList")) {
                if (s.compareTo(today) > 0 || e.compareTo(today) < 0 || List.of("0", "-9").contains(Api.str(l.get("req_status")))) continue;
                // today's leaves of the caller's school (each leave keeps its teacher's school)
                if (!schno.equals(Api.str(l.get("schno")))) continue;
            } else {
                if (!Api.str(p.get("teaid")).equals(Api.str(l.get("teaid")))) continue;
                if (Api.present(p.get("reqclassify_no")) && !Api.str(p.get("reqclassify_no")).equals(Api.str(l.get("reqclassify_no")))) continue;
                if (Api.present(p.get("sdate")) && e.replace("-", "").compareTo(Api.str(p.get("sdate")).replace("-", "")) < 0) continue;
                if (Api.present(p.get("edate")) && s.replace("-", "").compareTo(Api.str(p.get("edate")).replace("-", "")) > 0) continue;
            }
            out.add(0, o);
        }
        return out;
    }

    /** The step that awaits signing (result "0"): of the sent leave's flow, or of its pending revoke request's; else null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> awaiting(Map<String, Object> l) {
        boolean revoke = Api.str(l.get("revoke_apply_status")).equals("1");
        Object flow = l.get(revoke ? "revoke_flow" : "approve_flow");
        if (!(flow instanceof List) || !revoke && !Api.str(l.get("req_status")).equals("1")) return null;
        for (Object o : (List<Object>) flow) {
            if (o instanceof Map && Api.str(((Map<?, ?>) o).get("result")).equals("0")) return (Map<String, Object>) o;
        }
        return null;
    }

    /** The school's leaves whose step awaiting signing is this position's, with that step's order. */
    @SuppressWarnings("unchecked")
    private static List<Object> pending(Api api, String posid, String schno) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("reqleave")) {
            Map<String, Object> step = awaiting(l);
            if (step == null || !posid.equals(Api.str(step.get("posid"))) || !schno.equals(Api.str(l.get("schno")))) continue;
            Map<String, Object> o = listed(l);
            o.put("status", "0");
            o.put("order", String.valueOf(((List<Object>) l.get(Api.str(l.get("revoke_apply_status")).equals("1") ? "revoke_flow" : "approve_flow")).indexOf(step) + 1));
            out.add(o);
        }
        return out;
    }

    /** The school's leaves with a step this position has decided, newest first, each with that step's decision. */
    @SuppressWarnings("unchecked")
    private static List<Object> signed(Api api, String posid, String schno) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : api.rows("reqleave")) {
            if (!(l.get("approve_flow") instanceof List) || !schno.equals(Api.str(l.get("schno")))) continue;
            for (Object o : (List<Object>) l.get("approve_flow")) {
                Map<String, Object> step = (Map<String, Object>) o;
                if (!posid.equals(Api.str(step.get("posid"))) || Api.str(step.get("result")).equals("0")) continue;
                Map<String, Object> row = listed(l);
                row.put("status", "1");
                row.put("result_desc", step.get("result_desc"));
                out.add(0, row);
            }
        }
        return out;
    }

    /**
     * A signer's decision: on-duty rows (classify 0008/0011) take it as their status; a leave's step (by
     * order) takes result and memo, and the leave is approved (9) when no step awaits, refused (2) on a "no".
     * A revoke request's (classify 0006, its revoke_flow's step) cancels the leave (-9; request passed, 9) when no
     * step awaits, and on a "no" leaves it approved (request refused, 2).
     */
    @SuppressWarnings("unchecked")
    private static long decide(Api api, Map<String, Object> p) {
        String doc = Api.str(p.get("doc_id"));
        String result = Api.str(p.get("result"));
        String classify = Api.str(p.get("classify"));
        if (classify.equals("0008") || classify.equals("0011")) {
            long n = 0;
            for (Map<String, Object> d : api.rows("reqovertime_approve_list")) {
                if (!doc.equals(Api.str(d.get("id")))) continue;
                d.put("status", result);
                d.put("memo", p.get("memo"));
                n++;
            }
            return n;
        }
        boolean revoke = classify.equals("0006");
        for (Map<String, Object> l : api.rows("reqleave")) {
            if (!doc.equals(Api.str(l.get("id"))) || !(l.get(revoke ? "revoke_flow" : "approve_flow") instanceof List)) continue;
            if (revoke && !Api.str(l.get("revoke_apply_status")).equals("1")) return 0;
            List<Object> flow = (List<Object>) l.get(revoke ? "revoke_flow" : "approve_flow");
            int order = num(p.get("order"));
            if (order < 1 || order > flow.size()) return 0;
            Map<String, Object> step = (Map<String, Object>) flow.get(order - 1);
            step.put("result", result);
            step.put("result_desc", result.equals("1") ? "同意" : "不同意");
            step.put("memo", Api.str(p.get("memo")));
            step.put("signer_id", p.get("signer_id"));
            if (revoke) {
                Map<String, Object> signer = staff(api, Api.str(p.get("signer_id")));
                if (!result.equals("1")) l.put("revoke_apply_status", "2");
                else if (awaiting(l) == null) {
                    l.put("revoke_apply_status", "9");
                    revoked(l, signer == null ? "" : signer.get("name"));
                }
            } else if (!result.equals("1")) l.put("req_status", "2");
            else if (awaiting(l) == null) l.put("req_status", "9");
            return 1;
        }
        return 0;
    }

    /** The leave is cancelled (註銷) by this person now. */
    private static void revoked(Map<String, Object> l, Object by) {
        l.put("req_status", "-9");
        l.put("revoke_tea_name", by);
        l.put("revoke_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
    }

    /** The badges: leaves, undecided overtime groups (comp, paid) and on-duty rows of the school awaiting this position, counted now. */
    private static Map<String, Object> counts(Api api, String posid, String schno) {
        long group = 0;
        long group2 = 0;
        long duty = 0;
        for (Map<String, Object> g : api.rows("reqovertimegroup")) {
            if (Api.present(g.get("result")) || !schno.equals(Api.str(g.get("schno"))) || !posid.equals(Api.str(g.get("approve_posid")))) continue;
            if (Api.str(g.get("pay")).equals("1")) group2++;
            else group++;
        }
        for (Map<String, Object> d : api.rows("reqovertime_approve_list")) {
            if (Api.str(d.get("status")).equals("0") && schno.equals(Api.str(d.get("schno"))) && posid.equals(Api.str(d.get("approve_posid")))) duty++;
        }
        return Api.map("reqleave", (long) pending(api, posid, schno).size(), "reqovertime_group", group, "reqovertime_group2", group2, "onduty", duty);
    }

    /** A comp or paid overtime decision is kept on the overtime group its uuid names. */
    private static long decideGroup(Api api, Map<String, Object> p) {
        long n = 0;
        for (Map<String, Object> g : api.rows("reqovertimegroup")) {
            if (!Api.str(p.get("uuid")).equals(Api.str(g.get("uuid")))) continue;
            g.put("result", Api.str(p.get("result")));
            g.put("memo", p.get("memo"));
            n++;
        }
        return n;
    }

    // ---- clocking in and out

    private static Map<String, Object> today(Api api, String teaid) {
        String day = DASHED.format(LocalDate.now());
        for (Map<String, Object> row : api.rows("signlog")) {
            if (teaid.equals(Api.str(row.get("teaid"))) && day.equals(Api.str(row.get("sign_date")))) return row;
        }
        return null;
    }

    /** An overtime entry (its id, of the group its uuid names) gets the time of this sign-in or sign-out. */
    @SuppressWarnings("unchecked")
    private static Api.Reply overtimePunch(Api api, Map<String, Object> p, boolean in) {
        for (Map<String, Object> o : api.rows("reqovertime")) {
            if (!Api.str(p.get("id")).equals(Api.str(o.get("id"))) || !Api.str(p.get("uuid")).equals(Api.str(o.get("group_uuid")))) continue;
            o.put(in ? "sign_stime" : "sign_etime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmm")));
            Map<String, Object> done = Api.value(1, o.get("id"));
            ((Map<String, Object>) done.get("result")).put("extra", Api.map("sign_stime", o.get("sign_stime"), "sign_etime", o.get("sign_etime")));
            return Api.json(200, done);
        }
        Map<String, Object> none = Api.value(0, 0L);
        ((Map<String, Object>) none.get("result")).put("extra", Api.map("message", "查無加班資料"));
        return Api.json(200, none);
    }

    /** Today's row of the teacher's sign log gets the time of this clock-in (the first one) or clock-out (the last one). */
    private static Map<String, Object> punch(Api api, Api.Token t, boolean in) {
        String teaid = teaid(api, t);
        Map<String, Object> row = today(api, teaid);
        if (row == null) row = api.insert("signlog", Api.map("teaid", teaid, "sign_date", DASHED.format(LocalDate.now()), "signin_time", "", "signout_time", ""));
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        if (!in) row.put("signout_time", now);
        else if (!Api.present(row.get("signin_time"))) row.put("signin_time", now);
        return row;
    }
}
