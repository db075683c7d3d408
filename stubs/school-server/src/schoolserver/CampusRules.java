// Stand-in for the school's web API: the campus part's own rules (group-buy repair, scholarships, meal packs, equipment lending, map favourites), where the generic ones can't do the server's work.
package schoolserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Repair cases: one table (fixaply) that the school files into and the company's case list reads, by tab
 * (doing/done), date range and company, with the tab counts counted at read time. Scholarship applications:
 * one table (apply) that a parent's apply and a teacher's recommendation write, and that the class's
 * application list, a student's applications and the class's award records read, joined with the award and
 * the student.
 */
final class CampusRules implements Rules {
    /** The scholarship applications (parents' and teachers'), a table of their own. */
    private static final String APPLY = "web-awardmgt/apply";
    private static final String AWARD = "web-awardmgt/res/oauth_data/gen/";
    private static final String MEAL = "web-lovemeal/res/oauth_data/";
    private static final Map<String, String> STATUS = Map.of("1", "待審核", "2", "已獲獎", "3", "未獲獎");

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        if (p.equals("web-prtyfix/service/oauth_data/fixaply/insert")) {
            Map<String, Object> row = api.insert("fixaply", r.para);
            row.put("uuid", UUID.randomUUID().toString());
            row.put("caseno", String.format("P%07d", ((Number) row.get("id")).longValue()));
            row.put("case_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            return Api.json(200, Api.value(1, row.get("id")));
        }
        if (p.equals("web-maintain/res/oauth_data/prty_api/getFixaplyList")) return Api.json(200, fixaplyList(api, r.para));
        // the education map's favourites: those kept (status 1); a heart taken off (status 0) leaves the list
        if (p.equals("web-schsearch/service/oauth_data/sight_favorite/select")) {
            return Api.json(200, Api.ok(api.select("web-schsearch/sight_favorite", Api.map("status", "1")), null));
        }
        if (p.startsWith(MEAL)) return meals(api, p.substring(MEAL.length()), r.para, t == null ? "" : Api.str(api.role(t).get("schno")));
        if (p.startsWith("b/calendar/") && t != null) {
            Api.Reply cal = calendar(api, p, r.para, api.role(t));
            if (cal != null) return cal;
        }
        if (p.startsWith("web-equip-lend/")) return equips(api, p, r.para, t);
        if (!p.startsWith(AWARD)) return null;
        String call = p.substring(AWARD.length());
        Map<String, Object> op = operator(r.para);
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        // the caller's school's scholarships
        if (call.equals("award/getawards")) return Api.json(200, Api.ok(api.select("web-awardmgt/getawards", Api.map("schno", schno)), null));
        if (t != null && (call.equals("parent/getchildinfo") || call.equals("student/getstdinfo"))) {
            // a parent's child, a student himself: the student of the role's school and stdid
            String stdid = Api.str(api.role(t).get("stdid"));
            return Api.json(200, Api.ok(stdid.isEmpty() ? List.of() : api.select("student", Api.map("schno", schno, "stdid", stdid)), null));
        }
        if (call.equals("apply/apply_modify")) {
            // a parent's application for the child, awaiting review
            Map<String, Object> row = api.insert(APPLY, r.para);
            row.put("uuid", UUID.randomUUID().toString());
            row.put("apply", "1");
            row.put("status", "1");
            row.put("date1", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            return Api.json(200, Api.value(1, row.get("id")));
        }
        if (call.equals("apply/apply_modify/table")) {
            // a teacher's recommendation: the ticked students are the award's recommended ones of their class, one
            // application a student and award; a pending recommendation of the class no longer ticked is taken back
            List<?> sent = r.para.get("dm_datas") instanceof List ? (List<?>) r.para.get("dm_datas") : List.of();
            Set<String> awards = new HashSet<>();
            Set<String> classes = new HashSet<>();
            Set<String> ticked = new HashSet<>();
            for (Object o : sent) {
                Map<?, ?> d = (Map<?, ?>) o;
                if (Api.str(d.get("std_uuid")).isEmpty()) continue;
                awards.add(Api.str(d.get("award_uuid")));
                ticked.add(Api.str(d.get("award_uuid")) + "/" + Api.str(d.get("std_uuid")));
                Map<String, Object> std = student(api, Api.str(d.get("std_uuid")));
                if (std != null) classes.add(Api.str(std.get("classid")));
            }
            api.rows(APPLY).removeIf(a -> {
                Map<String, Object> std = student(api, Api.str(a.get("std_uuid")));
                return "2".equals(Api.str(a.get("apply"))) && "1".equals(Api.str(a.get("status"))) && awards.contains(Api.str(a.get("award_uuid")))
                    && std != null && classes.contains(Api.str(std.get("classid"))) && !ticked.contains(Api.str(a.get("award_uuid")) + "/" + Api.str(a.get("std_uuid")));
            });
            for (Object o : sent) {
                Map<?, ?> d = (Map<?, ?>) o;
                if (Api.str(d.get("std_uuid")).isEmpty() || !api.select(APPLY, Api.map("award_uuid", Api.str(d.get("award_uuid")), "std_uuid", Api.str(d.get("std_uuid")))).isEmpty()) continue;
                api.insert(APPLY, Api.map("uuid", UUID.randomUUID().toString(), "award_uuid", d.get("award_uuid"),
                    "std_uuid", d.get("std_uuid"), "apply", "2", "status", "1",
                    "date1", new SimpleDateFormat("yyyyMMdd").format(new Date())));
            }
            return Api.json(200, Api.value(ticked.size(), 0L));
        }
        if (call.equals("apply/getapplys")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : api.rows(APPLY)) {
                Map<String, Object> std = student(api, Api.str(a.get("std_uuid")));
                if (std != null && inClass(std, op, schno)) out.add(joined(api, a, std));
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (call.startsWith("apply/getstdapplys/std_uuid/")) {
            String uuid = Api.last(call);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : api.rows(APPLY)) {
                if (uuid.equals(Api.str(a.get("std_uuid")))) out.add(joined(api, a, student(api, uuid)));
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (call.equals("stat/getstats")) {
            // each student of the class with the awards received, counted and summed now
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> std : api.rows("student")) {
                if (!inClass(std, op, schno)) continue;
                long count = 0;
                long tot = 0;
                String uuid = Api.str(std.get("uuid"));
                for (Map<String, Object> a : api.rows(APPLY)) {
                    if (!uuid.equals(Api.str(a.get("std_uuid"))) || !"2".equals(Api.str(a.get("status")))) continue;
                    count++;
                    tot += Long.parseLong("0" + Api.str(award(api, Api.str(a.get("award_uuid"))).get("cash")));
                }
                out.add(Api.map("uuid", uuid, "classname_display2", std.get("classname"), "no", std.get("no"),
                    "name", std.get("name"), "count", count + "次", "tot", String.valueOf(tot)));
            }
            return Api.json(200, Api.ok(out, null));
        }
        return null;
    }

    /**
     * Equipment (equip_bas) and its categories (equip_lib), its lendings (equip_lend) and reservations (equip_reserve): the equipment to book,
     * a reservation stored for the caller, the caller's overview (lending, reserved, returned) joined with the
     * equipment, and the lendings or reservations a "whereby" filter picks (N@field=v1:v2,...).
     */
    private static Api.Reply equips(Api api, String p, Map<String, Object> para, Api.Token t) {
        String bas = "web-equip-lend/equip_bas";
        // the caller's school's equipment and categories
        Map<String, Object> school = Api.map("schno", t == null ? null : api.role(t).get("schno"));
        if (p.equals("web-equip-lend/res/oauth_data/equip_bas/getEquips")) return Api.json(200, Api.ok(api.select(bas, school), null));
        if (p.equals("web-equip-lend/res/oauth_data/equip_lib/getLibs")) return Api.json(200, Api.ok(api.select("web-equip-lend/equip_lib", school), null));
        if (t == null) return null;
        if (p.equals("web-equip-lend/service/oauth_data/equip_lend/select")) {
            // one piece of equipment to book: its settings, and lending ("10") while a lending of it is open, else free ("00")
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : api.rows(bas)) {
                if (!Api.str(e.get("uuid")).equals(Api.str(para.get("uuid")))) continue;
                Map<String, Object> one = new LinkedHashMap<>(e);
                one.put("equip_name", e.get("name"));
                one.put("lend_status", "00");
                for (Map<String, Object> lend : api.rows("web-equip-lend/equip_lend")) {
                    if (e.get("uuid").equals(lend.get("equip_bas_uuid")) && "1".equals(Api.str(lend.get("lend_status")))) one.put("lend_status", "10");
                }
                out.add(one);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals("web-equip-lend/service/oauth_data/equip_reserve/insert")) {
            // refused with the reservations and lendings of that equipment whose time overlaps, else stored for the caller
            String equip = Api.str(para.get("uuid"));
            String from = Api.str(para.get("e_lend_time"));
            // "0000" is 學期末, the term's end: after every time ("9" sorts after every yyyyMMddHHmm)
            String to = Api.str(para.get("e_return_time")).replaceFirst("^0000$", "9");
            List<Object> conflicts = new ArrayList<>();
            for (String res : List.of("web-equip-lend/equip_reserve", "web-equip-lend/equip_lend")) {
                for (Map<String, Object> row : api.rows(res)) {
                    String end = Api.str(row.containsKey("e_return_time") ? row.get("e_return_time") : row.get("s_return_time")).replaceFirst("^0000$", "9");
                    boolean active = "1".equals(Api.str(row.get("status")));
                    if (active && equip.equals(Api.str(row.get("equip_bas_uuid"))) && Api.str(row.get("e_lend_time")).compareTo(to) < 0
                            && end.compareTo(from) > 0) {
                        conflicts.add(withEquip(api, row));
                    }
                }
            }
            if (!conflicts.isEmpty()) {
                return Api.json(200, Api.ok(List.of(Api.map("result", 0L, "msg", "此時段已有預約或借用", "reservelist", conflicts)), null));
            }
            Map<String, Object> row = api.insert("web-equip-lend/equip_reserve", para);
            row.put("equip_bas_uuid", equip);
            row.put("uuid", UUID.randomUUID().toString());
            row.put("account", t.account);
            row.put("status", "1");
            return Api.json(200, Api.ok(List.of(Api.map("result", 1L, "uuid", row.get("uuid"))), null));
        }
        if (p.equals("web-equip-lend/res/oauth_data/equip_bas/getUserEquips")) {
            List<Object> lending = new ArrayList<>();
            List<Object> lended = new ArrayList<>();
            List<Object> reserved = new ArrayList<>();
            for (Map<String, Object> lend : api.rows("web-equip-lend/equip_lend")) {
                if (!t.account.equals(Api.str(lend.get("account")))) continue;
                ("2".equals(Api.str(lend.get("lend_status"))) ? lended : lending).add(withEquip(api, lend));
            }
            for (Map<String, Object> res : api.rows("web-equip-lend/equip_reserve")) {
                if (t.account.equals(Api.str(res.get("account"))) && "1".equals(Api.str(res.get("status")))) reserved.add(withEquip(api, res));
            }
            return Api.json(200, Api.ok(List.of(Api.map("lendingDatas", lending, "reserveDatas", reserved, "lendedDatas", lended)), null));
        }
        String[] s = p.split("/");
        if (s.length == 6 && s[4].equals("whereby")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> row : api.rows("web-equip-lend/" + s[3])) {
                boolean all = true;
                for (String cond : s[5].split(",")) {
                    String[] fv = cond.substring(cond.indexOf('@') + 1).split("=", 2);
                    if (fv.length == 2 && row.containsKey(fv[0])) all &= List.of(fv[1].split(":")).contains(Api.str(row.get(fv[0])));
                }
                if (all) out.add(row);
            }
            return Api.json(200, Api.ok(out, null));
        }
        return null;
    }

    /** A lending or reservation with its equipment's name, kind and library. */
    private static Map<String, Object> withEquip(Api api, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        for (Map<String, Object> e : api.rows("web-equip-lend/equip_bas")) {
            if (!Api.str(e.get("uuid")).equals(Api.str(row.get("equip_bas_uuid")))) continue;
            out.put("name", e.get("name"));
            out.put("type", e.get("type"));
            out.put("equip_lib_uuid", e.get("equip_lib_uuid"));
        }
        return out;
    }

    /**
     * The meal packs with their figures, and a pack's pickup records (web-lovemeal/fd_row, one a student a day, shop_fd the meals taken): its months,
     * a month's days, and the statistics by day (type 1), district (2) or school (3), or the day's students (4),
     * counted now; a student's days; the students to care for.
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply meals(Api api, String call, Map<String, Object> para, String schno) {
        String[] s = call.split("/");
        // the caller's school's packs: only their records are read
        Set<String> ours = new HashSet<>();
        for (Map<String, Object> pack : api.rows("web-lovemeal/fd_pack")) {
            if (schno.equals(Api.str(pack.get("schno")))) ours.add(Api.str(pack.get("uuid")));
        }
        boolean months = call.startsWith("date_list/pack_uuid/");
        if (months || call.startsWith("date_list/year_month/")) {
            Map<String, Object> groups = new TreeMap<>();
            for (Map<String, Object> row : api.rows("web-lovemeal/fd_row")) {
                String ym = Api.str(row.get("fd_year_month"));
                if (!ours.contains(Api.str(row.get("pack_uuid")))) continue;
                if (!s[2].equals(months ? Api.str(row.get("pack_uuid")) : ym)) continue;
                String k = months ? ym : Api.str(row.get("fd_day"));
                groups.putIfAbsent(k, Api.map("k", k, "v", months ? ym.substring(0, 4) + "年" + ym.substring(4) + "月" : k + "日"));
            }
            return Api.json(200, Api.ok(new ArrayList<>(groups.values()), null));
        }
        if (call.startsWith("gen/fd_pack")) {
            // the packs (one when the path names its uuid), each with its figures counted now from its records: meals
            // (fd_row_count), students (fd_stdpak_count), money (meals at the pack's meal_price), students with a meal not taken (care_count)
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> pack : api.rows("web-lovemeal/fd_pack")) {
                if (!ours.contains(Api.str(pack.get("uuid"))) || s.length == 4 && !s[3].equals(Api.str(pack.get("uuid")))) continue;
                Set<String> students = new HashSet<>();
                Set<String> care = new HashSet<>();
                long rows = 0;
                for (Map<String, Object> row : api.rows("web-lovemeal/fd_row")) {
                    if (!Api.str(pack.get("uuid")).equals(Api.str(row.get("pack_uuid")))) continue;
                    rows++;
                    students.add(Api.str(row.get("fd_stdpak_uuid")));
                    if (Long.parseLong("0" + Api.str(row.get("shop_fd"))) == 0) care.add(Api.str(row.get("fd_stdpak_uuid")));
                }
                Map<String, Object> one = new LinkedHashMap<>(pack);
                one.put("fd_row_count", String.valueOf(rows));
                one.put("fd_stdpak_count", String.valueOf(students.size()));
                one.put("amount_count", String.valueOf(rows * Long.parseLong("0" + Api.str(pack.get("meal_price")))));
                one.put("care_count", String.valueOf(care.size()));
                out.add(one);
            }
            return Api.json(200, Api.ok(out, null));
        }
        Map<String, Object> op = operator(Map.of("operator", "_b_" + Api.str(para.get("operator"))));
        if (call.startsWith("gen/fd_stdpak/pack_uuid/")) {
            // the pack's students to care for (operator is_care): those with meals not taken, counted now
            Map<String, Map<String, Object>> care = new TreeMap<>();
            for (Object o : api.select("web-lovemeal/fd_row", Api.map("pack_uuid", s[3]))) {
                Map<?, ?> row = (Map<?, ?>) o;
                if (!ours.contains(Api.str(row.get("pack_uuid"))) || Long.parseLong("0" + Api.str(row.get("shop_fd"))) > 0) continue;
                Map<String, Object> std = care.computeIfAbsent(Api.str(row.get("fd_stdpak_uuid")), k -> Api.map("fd_stdpak_uuid", k,
                    "std_class", row.get("std_class"), "stdname", row.get("stdname"), "schname", row.get("schname"), "care_count", 0L));
                std.put("care_count", (Long) std.get("care_count") + 1);
            }
            return Api.json(200, Api.ok(new ArrayList<>(care.values()), null));
        }
        if (call.startsWith("gen/fd_row/fd_stdpak_uuid/")) {
            // a student's days of the pack and month (operator pack_uuid, fd_year_month), each taken or not
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("web-lovemeal/fd_row", Api.map("fd_stdpak_uuid", s[3], "pack_uuid", op.get("pack_uuid"),
                    "fd_year_month", op.get("fd_year_month")))) {
                Map<String, Object> day = new LinkedHashMap<>((Map<String, Object>) o);
                if (!ours.contains(Api.str(day.get("pack_uuid")))) continue;
                long meals = Long.parseLong("0" + Api.str(day.get("shop_fd")));
                day.put("fd_month", Api.str(day.get("fd_year_month")).substring(4));
                day.put("shop_fd_display", meals > 0 ? "已領餐(" + meals + ")" : "未領餐");
                out.add(day);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (!call.startsWith("gen/fd_row/pack_uuid/")) return null;
        // operator=<base64url JSON>: type, fd_year_month, fd_day, addr_city_area
        String type = Api.str(op.get("type"));
        Map<String, Object> where = Api.map("pack_uuid", s[3], "fd_year_month", op.get("fd_year_month"),
            "fd_day", type.equals("1") ? null : op.get("fd_day"), "addr_city_area", type.equals("3") ? op.get("addr_city_area") : null);
        String by = Map.of("1", "fd_day", "2", "addr_city_area", "3", "schname").get(type);
        Map<String, Map<String, Object>> groups = new TreeMap<>();
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("web-lovemeal/fd_row", where)) {
            Map<?, ?> row = (Map<?, ?>) o;
            if (!ours.contains(Api.str(row.get("pack_uuid")))) continue;
            long meals = Long.parseLong("0" + Api.str(row.get("shop_fd")));
            if (by == null) {
                out.add(Api.map("fd_stdpak_uuid", row.get("fd_stdpak_uuid"), "std_class", row.get("std_class"), "stdname", row.get("stdname"),
                    "shop_fd_display", meals > 0 ? "已領餐(" + meals + ")" : "未領餐", "shop_fd_1", meals, "shop_fd_0", 0L));
                continue;
            }
            String ym = Api.str(row.get("fd_year_month"));
            String day = Api.str(row.get("fd_day"));
            Map<String, Object> g = groups.computeIfAbsent(Api.str(row.get(by)), k -> Api.map("fd_month", ym.substring(4), "fd_day", day,
                "fd_week", row.get("fd_week"), "date_display", ym.substring(4) + "/" + day + "(" + Api.str(row.get("fd_week")) + ")",
                "area_name", row.get("addr_city_area"), "schname", row.get("schname"), "shop_fd_0", 0L, "shop_fd_1", 0L));
            String counted = meals > 0 ? "shop_fd_1" : "shop_fd_0";
            g.put(counted, (Long) g.get(counted) + 1);
        }
        if (by != null) out.addAll(groups.values());
        return Api.json(200, Api.ok(out, null));
    }

    /**
     * The company's cases in the date range and of the search's keyword (in the case number, equipment, place or
     * problem), of the tab asked for (the first when none), with each tab's count.
     */
    private static Map<String, Object> fixaplyList(Api api, Map<String, Object> para) {
        String from = Api.str(para.get("case_times"));
        String to = Api.str(para.get("case_timee"));
        Object search = para.get("searchObj") instanceof String ? Json.parse(Api.str(para.get("searchObj"))) : para.get("searchObj");
        String keyword = search instanceof Map ? Api.str(((Map<?, ?>) search).get("keyword")) : "";
        String tab = Api.present(para.get("tab_k")) ? Api.str(para.get("tab_k")) : "doing";
        List<Object> cases = new ArrayList<>();
        long doing = 0;
        long done = 0;
        for (Object o : api.select("fixaply", Api.map("company_uuid", para.get("company_uuid")))) {
            Map<?, ?> row = (Map<?, ?>) o;
            String day = Api.str(row.get("case_time"));
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            if (!(Api.str(row.get("caseno")) + " " + row.get("eqipname") + " " + row.get("place") + " " + row.get("memo")).contains(keyword)) continue;
            boolean finished = Api.str(row.get("status")).compareTo("80") >= 0;
            if (finished) done++;
            else doing++;
            if (finished == tab.equals("done")) cases.add(row);
        }
        List<Object> tabs = List.of(Api.map("v", "處理中", "c", doing, "path", "doing"), Api.map("v", "已完修", "c", done, "path", "done"));
        return Api.ok(cases, Api.map("countarray", tabs));
    }

    /**
     * The school calendar: the term's weeks (Sunday to Saturday, week 1 the one holding the term's first day),
     * its events of the weeks asked (table1) and the weeks' days with the events on each (table2), of the
     * offices asked, of the caller's school; all counted from the term's dates and the events' own dates.
     */
    private static Api.Reply calendar(Api api, String p, Map<String, Object> para, Map<String, Object> role) {
        String semester = Api.str(para.get("semester"));
        List<java.time.LocalDate> weeks = new ArrayList<>();
        java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
        for (Object o : api.select("bassem", Api.map("schno", role.get("schno")))) {
            Map<?, ?> sem = (Map<?, ?>) o;
            if (!semester.equals(Api.str(sem.get("seyear")) + "-" + Api.str(sem.get("sesem"))) || !weeks.isEmpty()) continue;
            java.time.LocalDate end = java.time.LocalDate.parse(Api.str(sem.get("edate")), day);
            java.time.LocalDate start = java.time.LocalDate.parse(Api.str(sem.get("sdate")), day);
            for (java.time.LocalDate w = start.minusDays(start.getDayOfWeek().getValue() % 7); !w.isAfter(end); w = w.plusWeeks(1)) weeks.add(w);
        }
        List<Object> out = new ArrayList<>();
        if (p.endsWith("/form1_body6_weeknoList")) {
            for (int i = 0; i < weeks.size(); i++) out.add(Api.map("k", i + 1, "v", weeks.get(i) + "~" + weeks.get(i).plusDays(6)));
            return Api.json(200, out);
        }
        if (!p.endsWith("/calendar001/r/table1") && !p.endsWith("/calendar001/r/table2")) return null;
        int from = Integer.parseInt("0" + Api.str(para.get("sweekno")));
        int to = Math.min(Integer.parseInt("0" + Api.str(para.get("eweekno"))), weeks.size());
        Object names = Json.parse(Api.str(para.get("calendarClassNames")).isEmpty() ? "null" : Api.str(para.get("calendarClassNames")));
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> e : api.rows("calendar001/table1")) {
            if (!Api.matches(e, Api.map("schno", role.get("schno")))) continue;
            if (semester.equals(Json.text(e.get("semester"))) && (!(names instanceof List) || Api.texts(names).contains(Json.text(e.get("calendarClassName"))))) events.add(e);
        }
        for (int n = Math.max(from, 1); n <= to; n++) {
            String first = weeks.get(n - 1).format(day);
            String last = weeks.get(n - 1).plusDays(6).format(day);
            if (p.endsWith("table1")) {
                for (Map<String, Object> e : events) {
                    String sdate = Json.text(e.get("sdate"));
                    if (sdate.compareTo(first) >= 0 && sdate.compareTo(last) <= 0) {
                        Map<String, Object> row = new LinkedHashMap<>(e);
                        row.put("sweekno", String.valueOf(n));
                        out.add(row);
                    }
                }
                continue;
            }
            List<Object> days = new ArrayList<>();
            for (int d = 0; d < 7; d++) {
                String date = weeks.get(n - 1).plusDays(d).format(day);
                List<Object> on = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    if (Json.text(e.get("sdate")).compareTo(date) <= 0 && Json.text(e.get("edate")).compareTo(date) >= 0) on.add(e);
                }
                String work = d == 0 || d == 6 ? "0" : "1";
                days.add(Api.map("isWeek", "0", "date", date, "weekno", String.valueOf(n), "iswork", work, "isclass", work, "calendarEvents", on));
            }
            out.add(Api.map("semester", semester, "weekno", String.valueOf(n), "isWeek", "1", "sdate", first, "edate", last, "dayInfos", days));
        }
        return Api.json(200, out);
    }

    /** operator=_b_&lt;base64url JSON&gt;: the request's fields. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> operator(Map<String, Object> para) {
        String op = Api.str(para.get("operator"));
        if (!op.startsWith("_b_")) return Map.of();
        Object v = Json.parse(new String(Base64.getUrlDecoder().decode(op.substring(3).trim()), StandardCharsets.UTF_8));
        return v instanceof Map ? (Map<String, Object>) v : Map.of();
    }

    private static boolean inClass(Map<String, Object> std, Map<String, Object> op, String schno) {
        // a class of the caller's school, named by its class id or by its uuid ("cls-" and the class id)
        String cls = Api.str(op.get("selcls"));
        return schno.equals(Api.str(std.get("schno"))) && (cls.isEmpty() || cls.equals(Api.str(std.get("classid"))) || cls.equals("cls-" + Api.str(std.get("classid"))));
    }

    private static Map<String, Object> student(Api api, String uuid) {
        for (Map<String, Object> s : api.rows("student")) {
            if (uuid.equals(Api.str(s.get("uuid")))) return s;
        }
        return null;
    }

    private static Map<String, Object> award(Api api, String uuid) {
        for (Map<String, Object> a : api.rows("web-awardmgt/award")) {
            if (uuid.equals(Api.str(a.get("uuid")))) return a;
        }
        return Map.of();
    }

    /** An application with its award's name and cash, the student's class, seat and name, and its status in words. */
    private static Map<String, Object> joined(Api api, Map<String, Object> a, Map<String, Object> std) {
        Map<String, Object> award = award(api, Api.str(a.get("award_uuid")));
        Map<String, Object> out = new LinkedHashMap<>(a);
        out.put("name_display", award.get("name_display"));
        out.put("apply_display", "2".equals(Api.str(a.get("apply"))) ? "導師推薦" : "家長申請");
        out.put("cash", award.get("cash"));
        out.put("status_display", STATUS.getOrDefault(Api.str(a.get("status")), ""));
        if (std != null) {
            out.put("classname_display2", std.get("classname"));
            out.put("no", std.get("no"));
            out.put("name", std.get("name"));
        }
        return out;
    }
}
