// Stand-in for the school's web API: the smaller modules' own rules (course sign-in, classroom electricity, lamps, aptitude tests, library, education websites, honour roll, school profile, rewards), where the generic ones can't do the server's work.
package schoolserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Course sign-up: the caller put on (or taken off) the course's roster, with the meal or not. Course sign-in: the ID is checked against the course's roster (signbas) and the person is added to
 * the session's sign records (signdata). Classroom electricity: the months are those of the stored day
 * records, and a month's records are its days; the stored tab is the classroom's stored-value history; the widget's
 * units used are summed from the usage rows. Lamps: the devices and rooms of a structure, and the
 * commands recorded and kept on the devices. Aptitude tests: the SSO link of the scale asked for. Card reissue: the
 * caller's student's cards. Library: one table of loans (a person's, a class's counts, reading and history), the
 * statistics, the overdue books and the collection search computed from it. Education websites: an added site joins the list, a delete
 * removes it. Honour roll: a class's counts from the records. School profile: a staff edit changes the staff row.
 * Rewards: the picker's students of the caller's school; a submit records each student.
 */
final class MiscRules implements Rules {
    private static final String LESSON = "oauth_data/service/web-c_lesson/";
    private static final String EMS = "web-ems/service/oauth_data/";
    private static final String FERQO = "b/iotmgt/p/vendor/ferqo/";
    private static final String LIBRARY = "oauth_data/service/web-library/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String p = r.path;
        Map<String, Object> para = r.para;
        if (p.equals("oauth_upload/service/web-download/download/save")) {
            // the file area's upload joins the module's list that the file area reads, dated now
            Api.Reply rep = api.generic(r, t);
            List<Map<String, Object>> saved = api.rows("download");
            Map<String, Object> row = saved.remove(saved.size() - 1);
            String name = Api.str(row.get("file_name"));
            row.put("id", api.rows("web-download/download").stream().mapToLong(o -> Long.parseLong(Api.str(o.get("id")))).max().orElse(0) + 1);
            row.put("file_path", row.get("uuid"));
            row.put("file_ext", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            row.put("con_time", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            if (t != null) row.put("schno", api.role(t).get("schno"));
            api.rows("web-download/download").add(row);
            return rep;
        }
        if (p.equals("web-download/service/oauth_data/download/select") && t != null) {
            // the module's files of the caller's school's file area
            para.put("schno", api.role(t).get("schno"));
            return Api.json(200, Api.ok(api.select("web-download/download", para), null));
        }
        if (p.equals("web-download/service/oauth_data/download/delete") && t != null) {
            // a file of the caller's school's file area, named by its uuid
            String uuid = Api.str(para.get("uuid"));
            String schno = Api.str(api.role(t).get("schno"));
            boolean gone = !uuid.isEmpty() && api.rows("web-download/download").removeIf(f -> uuid.equals(Api.str(f.get("uuid"))) && schno.equals(Api.str(f.get("schno"))));
            return Api.json(200, Api.value(gone ? 1 : 0, 0L));
        }
        if (p.equals(LESSON + "signin/insert")) return Api.json(200, signin(api, para));
        if (p.equals(LESSON + "lesson/select") && t != null) {
            // the courses, each with whether the caller is on its roster and takes the meal
            String idno = Api.str(api.account(t.account).get("identity"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> lesson : api.rows("lesson")) {
                Map<String, Object> row = new LinkedHashMap<>(lesson);
                Map<String, Object> entry = entry(api, Api.str(lesson.get("lessonid")), idno, false);
                row.put("signed", entry == null ? "0" : "1");
                row.put("food", entry == null ? "0" : Api.str(entry.get("food")));
                out.add(row);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if ((p.equals(LESSON + "lessonsign/select") || p.equals(LESSON + "signbas/update")) && t != null) {
            // sign-up (with the meal or not) puts the caller on the course's roster, sign-down takes them off,
            // a change of meal changes their entry
            Map<String, Object> account = api.account(t.account);
            String idno = Api.str(account.get("identity"));
            String lesson = Api.str(para.get("lessonid"));
            String keyword = Api.str(para.get("keyword"));
            if (keyword.equals("signdown")) {
                for (Map<String, Object> bas : api.rows("signbas")) {
                    if (lesson.equals(Api.str(bas.get("lessonid"))) && bas.get("signlist") instanceof List) {
                        ((List<?>) bas.get("signlist")).removeIf(o -> idno.equals(Api.str(((Map<?, ?>) o).get("idno"))));
                    }
                }
                return Api.json(200, Api.value(1, 0L));
            }
            Map<String, Object> entry = entry(api, lesson, idno, keyword.equals("signup"));
            if (entry == null) return Api.json(200, Api.value(0, 0L));
            if (keyword.equals("signup")) {
                entry.put("teaname", account.get("name"));
                entry.put("schname", api.role(t).get("schname"));
                entry.put("dbschno", api.role(t).get("schno"));
            }
            entry.put("food", Api.present(para.get("food")) ? Api.str(para.get("food")) : "0");
            return Api.json(200, Api.value(1, 0L));
        }
        if ((p.equals(EMS + "getwatt_month/select") || p.equals(EMS + "getwatt_day/select")) && !Api.present(para.get("classroom_uuid"))) {
            // a class's months, days or stored history with no classroom named: no classroom's
            return Api.json(200, Api.ok(new ArrayList<>(), null));
        }
        if (p.equals(EMS + "getwatt_month/select") || p.equals(EMS + "peo_getwatt_month/select")) {
            // the months that the classroom's (or the person's) day records fall in, newest first
            Map<String, Map<String, Object>> months = new LinkedHashMap<>();
            for (Object o : api.select("web-ems/getwatt_day", Api.map("classroom_uuid", para.get("classroom_uuid"), "idno", para.get("idno")))) {
                String date = Api.str(((Map<?, ?>) o).get("date"));
                if (date.length() < 6) continue;
                String vmonth = date.substring(4, 6);
                months.putIfAbsent(date.substring(0, 6), Api.map("vyear", date.substring(0, 4), "vmonth", vmonth,
                    "month_desc", Integer.parseInt(vmonth) + "月"));
            }
            List<String> keys = new ArrayList<>(months.keySet());
            keys.sort(java.util.Comparator.reverseOrder());
            List<Object> out = new ArrayList<>();
            for (String k : keys) out.add(months.get(k));
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals(EMS + "getwatt_day/select") && !Api.present(para.get("vyear"))) {
            // no month: the stored tab, the classroom's stored-value and refund history, newest first
            List<Object> out = api.select("web-ems/stored_history", Api.map("classroom_uuid", para.get("classroom_uuid")));
            out.sort((a, b) -> Api.str(((Map<?, ?>) b).get("con_time")).compareTo(Api.str(((Map<?, ?>) a).get("con_time"))));
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals(EMS + "stored_value_by_token/select") && t != null) {
            // the caller's own stored value; a person with none stored has nothing yet
            Map<String, Object> account = api.account(t.account);
            List<Object> mine = api.select("web-ems/stored_value_by_token", Api.map("idno", account.get("identity")));
            if (mine.isEmpty()) mine = List.of(Api.map("idno", account.get("identity"), "teaname", account.get("name"), "balance", 0));
            return Api.json(200, Api.ok(mine, null));
        }
        if (p.equals(EMS + "ems_status/select") && t != null) {
            // the classrooms of the caller's school: the units used are the sum of its usage rows, the balance that of its newest row
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("web-ems/ems_status", Api.map("schno", api.role(t).get("schno")))) {
                Map<String, Object> row = new LinkedHashMap<>((Map<String, Object>) o);
                double used = 0;
                String newest = "";
                for (Object d : api.select("web-ems/getwatt_day", Api.map("classroom_uuid", row.get("classroom_uuid")))) {
                    Map<?, ?> day = (Map<?, ?>) d;
                    if (!"used".equals(Api.str(day.get("type")))) continue;
                    used += Double.parseDouble("0" + Api.str(day.get("unit")));
                    if (Api.str(day.get("date")).compareTo(newest) > 0) {
                        newest = Api.str(day.get("date"));
                        row.put("balance", day.get("balance"));
                    }
                }
                row.put("used_unit", String.format("%.1f", used).replace(".0", ""));
                out.add(row);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals(EMS + "getwatt_day/select") || p.equals(EMS + "peo_getwatt_day/select")) {
            // the classroom's (or the person's) day records, of the month asked for when one is
            String month = Api.str(para.get("vyear")) + Api.str(para.get("vmonth"));
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("web-ems/getwatt_day", Api.map("classroom_uuid", para.get("classroom_uuid"), "idno", para.get("idno")))) {
                if (Api.str(((Map<?, ?>) o).get("date")).startsWith(month)) out.add(o);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals(LIBRARY + "record/select")) {
            // a request with no person (the hub's counts) is the caller's own
            if (t != null && Api.str(para.get("idno")).isEmpty() && Api.str(para.get("method")).isEmpty()) {
                para.put("idno", api.account(t.account).get("identity"));
                para.put("schno", api.role(t).get("schno"));
            }
            return Api.json(200, Api.ok(loans(api, para), null));
        }
        if (p.endsWith("/overdue/select") && (p.startsWith(LIBRARY) || p.startsWith("web-national_lib/")) && t != null) {
            return Api.json(200, overdue(api, para, Api.str(api.role(t).get("schno"))));
        }
        if (p.equals("web-national_lib/service/oauth_data/inventory/insert")) {
            // a scanned book is counted, answered with the school's book of that number when it has one
            Map<String, Object> row = new LinkedHashMap<>(api.insert("inventory", new LinkedHashMap<>(para)));
            for (Object o : api.select("collection", Api.map("schno", para.get("schno")))) {
                if (Api.str(((Map<?, ?>) o).get("no_book")).equals(Api.str(para.get("no_book")))) ((Map<String, Object>) o).forEach(row::putIfAbsent);
            }
            return Api.json(200, Api.ok(List.of(row), null));
        }
        if (p.equals(LIBRARY + "statistic/select")) {
            // each class of the school with the loans of its students
            Map<String, Map<String, Object>> classes = new LinkedHashMap<>();
            for (Object o : api.select("student", Api.map("schno", para.get("schno")))) {
                Map<?, ?> std = (Map<?, ?>) o;
                Map<String, Object> cls = classes.computeIfAbsent(Api.str(std.get("classid")),
                    k -> Api.map("classid", k, "clsname", std.get("classname"), "count", 0));
                cls.put("count", (int) cls.get("count") + api.select("record", Api.map("idno", std.get("idno"))).size());
            }
            return Api.json(200, Api.ok(new ArrayList<>(classes.values()), null));
        }
        if (p.equals(LIBRARY + "collection/select")) {
            // the school's books whose title or author holds the keyword, on the shelf or lent out
            String keyword = Api.str(para.get("keyword"));
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("collection", Api.map("schno", para.get("schno")))) {
                Map<String, Object> book = new LinkedHashMap<>((Map<String, Object>) o);
                if (!(Api.str(book.get("name_book")) + Api.str(book.get("name_auth"))).contains(keyword)) continue;
                boolean lent = api.rows("record").stream().anyMatch(l -> Api.str(l.get("name_book")).equals(Api.str(book.get("name_book")))
                    && Api.str(l.get("date_return")).isEmpty());
                book.put("status_name", lent ? "借出" : "在架");
                out.add(book);
            }
            return Api.json(200, Api.ok(out, null));
        }
        if (p.equals("web-service_learn/service/oauth_data/cls_record/select") && t != null) {
            // the class's service records at the caller's school (class numbers repeat across schools)
            para.put("schno", api.role(t).get("schno"));
            return Api.json(200, Api.ok(api.select("cls_record", para), null));
        }
        if (p.startsWith("b/edusite/") && p.endsWith("/siteList/r/getSiteList") && t != null) {
            // the shared sites (siteType 1, the bureau's) and the caller's school's own
            String schno = Api.str(api.role(t).get("schno"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> site : api.rows("siteList")) {
                if ("1".equals(Api.str(site.get("siteType"))) || schno.equals(Api.str(site.get("schno")))) out.add(site);
            }
            return Api.json(200, out);
        }
        if (p.startsWith("b/edusite/") && p.endsWith("/newSite/c/addSite") && t != null) {
            // a site added by the portal admin joins his school's site list; result 1 is the count added
            Map<String, Object> site = api.insert("siteList", Api.map("uuid", java.util.UUID.randomUUID().toString(),
                "siteTitle", para.get("siteTitle"), "siteContent", para.get("siteContent"), "siteType", "2", "schno", api.role(t).get("schno")));
            Map<String, Object> reply = new LinkedHashMap<>(site);
            reply.put("result", 1);
            return Api.json(200, reply);
        }
        if (p.startsWith("b/edusite/") && p.endsWith("/newSite/d/deleteSite") && t != null) {
            // the site named by its uuid, if it is the caller's school's own, leaves the site list; result is the count deleted
            String uuid = Api.str(para.get("uuid"));
            String schno = Api.str(api.role(t).get("schno"));
            boolean gone = !uuid.isEmpty() && api.rows("siteList").removeIf(site -> uuid.equals(Api.str(site.get("uuid")))
                && !"1".equals(Api.str(site.get("siteType"))) && schno.equals(Api.str(site.get("schno"))));
            return Api.json(200, Api.map("result", gone ? 1 : 0, "code", "200"));
        }
        if (p.startsWith("b/srvhro/") && p.endsWith("/srvhro_std/r/getClsList") && t != null) {
            // the class's students (of the caller's school), each with the count of their honour records
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("student", Api.map("schno", api.role(t).get("schno"), "classid", para.get("classid")))) {
                Map<?, ?> std = (Map<?, ?>) o;
                out.add(Api.map("stdid", std.get("stdid"), "no", std.get("no"), "name", std.get("name"),
                    "count", String.valueOf(api.select("srvhro_std", Api.map("stdid", std.get("stdid"))).size())));
            }
            return Api.json(200, out);
        }
        if (p.startsWith("b/selmero/") && p.endsWith("/selmero005_03/r/table1") && t != null) {
            // the rewards picker's students: those of the caller's school, with their class and grade
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("student", Api.map("schno", api.role(t).get("schno")))) {
                Map<?, ?> std = (Map<?, ?>) o;
                String grade = Api.str(std.get("grade"));
                out.add(Api.map("std_id", std.get("stdid"), "std_name", std.get("name"), "std_no", std.get("no"),
                    "std_classid", std.get("classid"), "class_name", std.get("classname"),
                    "grade_name", grade.matches("[1-9]") ? "一二三四五六七八九".charAt(Integer.parseInt(grade) - 1) + "年級" : "幼兒園"));
            }
            return Api.json(200, out);
        }
        if (p.startsWith("b/selmero/") && p.endsWith("/selmero005_03/u/form2_body2_submit") && t != null) {
            // each student's reward or punishment recorded on the day given, by the caller
            List<?> table = para.get("table") instanceof List ? (List<?>) para.get("table") : List.of();
            for (Object o : table) {
                Map<String, Object> rec = new LinkedHashMap<>((Map<String, Object>) o);
                rec.put("mDay", para.get("mDay"));
                rec.put("schno", api.role(t).get("schno"));
                rec.put("account", t.account);
                api.insert("selmero/record", rec);
            }
            return Api.json(200, Api.map("result", table.isEmpty() ? "fail" : "success", "value", (long) table.size()));
        }
        if (p.equals("web-schsearch/service/oauth_data/staff/update")) {
            // a staff member of the school, named by teaid: the field sent (name, extension or mobile) changed on the
            // staff row that the profile lists
            long changed = 0;
            for (Map<String, Object> staff : api.rows("staff")) {
                if (!Api.str(staff.get("schno")).equals(Api.str(para.get("schno"))) || !Api.str(staff.get("teaid")).equals(Api.str(para.get("teaid")))) continue;
                if (para.containsKey("teaname")) staff.put("name", para.get("teaname"));
                if (para.containsKey("teamobil")) staff.put("phone", para.get("teamobil"));
                if (para.containsKey("schextn")) staff.put("schextn", para.get("schextn"));
                changed++;
            }
            return Api.json(200, Api.value(changed, 0L));
        }
        if (p.equals(FERQO + "devices") || p.equals(FERQO + "rooms")) {
            String what = p.endsWith("devices") ? "devices" : "rooms";
            // the rooms and lamps of the caller's school only
            List<Object> found = api.select("ferqo/" + what.replaceAll("s$", ""), Api.map("structure_id", para.get("structure_id"),
                "room_id", what.equals("devices") ? para.get("room_id") : null, "schno", t == null ? "-" : api.role(t).get("schno")));
            return Api.json(200, List.of(Api.map("success", true, "data", Api.map(what, found))));
        }
        if (p.equals(FERQO + "device-commands")) return Api.json(200, List.of(commands(api, para, t == null ? "-" : Api.str(api.role(t).get("schno")))));
        if (p.equals("web-app_program/service/oauth_data/qrcode_sso/insert") && Api.str(para.get("method")).equals("testtool")) {
            // the scale's page: the test site with the scale asked for
            Map<String, Object> row = api.insert("qrcode_sso", para);
            Map<String, Object> reply = Api.value(1, row.get("id"));
            for (Map<String, Object> site : api.rows("web-testtool/site")) {
                String url = Api.str(site.get("url")) + "?test_type=" + Api.str(para.get("test_type"));
                ((Map<String, Object>) reply.get("result")).put("extra", Api.map("url", url));
            }
            return Api.json(200, reply);
        }
        if (p.equals("web-card_fill/service/oauth_data/payment/select") && t != null) {
            // the cards of the caller's student (a card row names its student): another family's are not the caller's
            String stdid = Api.str(api.role(t).get("stdid"));
            List<Object> out = new ArrayList<>();
            for (Object o : api.select("web-card_fill/payment", para)) {
                if (stdid.equals(Api.str(((Map<?, ?>) o).get("stdid")))) out.add(o);
            }
            return Api.json(200, Api.ok(out, null));
        }
        return null;
    }

    /**
     * The library's loans (one row a loan): a person's loans (getRecord); a class's students with the count of their loans
     * (getClassRecord); with no method, the person's loans split into reading (not returned, overdue past the due date)
     * and history (returned).
     */
    private static List<Object> loans(Api api, Map<String, Object> para) {
        String method = Api.str(para.get("method"));
        List<Object> out = new ArrayList<>();
        if (method.equals("getClassRecord")) {
            for (Object o : api.select("student", Api.map("schno", para.get("schno"), "classid", para.get("clsno")))) {
                Map<?, ?> std = (Map<?, ?>) o;
                out.add(Api.map("no", std.get("no"), "name", std.get("name"), "idno", std.get("idno"),
                    "count", String.valueOf(api.select("record", Api.map("idno", std.get("idno"))).size())));
            }
            return out;
        }
        List<Object> mine = api.select("record", Api.map("schno", para.get("schno"), "idno", para.get("idno")));
        if (method.equals("getRecord")) return mine;
        String today = java.time.LocalDate.now().toString();
        List<Object> reading = new ArrayList<>();
        List<Object> history = new ArrayList<>();
        for (Object o : mine) {
            Map<String, Object> loan = new LinkedHashMap<>((Map<String, Object>) o);
            boolean returned = !Api.str(loan.get("date_return")).isEmpty();
            loan.put("overdue", !returned && Api.str(loan.get("date_shd")).compareTo(today) < 0 ? "1" : "0");
            (returned ? history : reading).add(loan);
        }
        out.add(Api.map("reading", reading, "history", history));
        return out;
    }

    /**
     * Overdue books: the school's students' loans not returned and past their due date (of the year or class asked). A method
     * asks for the books (with total_book_count); without one the school's overdue is one row per year (total_overdue their
     * sum), a year's one row per class.
     */
    private static Map<String, Object> overdue(Api api, Map<String, Object> para, String schno) {
        String today = java.time.LocalDate.now().toString();
        String year = Api.str(para.get("year"));
        List<Object> books = new ArrayList<>();
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Object o : api.select("record", Api.map("schno", schno))) {
            Map<?, ?> loan = (Map<?, ?>) o;
            String due = Api.str(loan.get("date_shd"));
            if (!Api.str(loan.get("date_return")).isEmpty() || due.isEmpty() || due.compareTo(today) >= 0 || !Api.present(loan.get("idno"))) continue;
            for (Object s : api.select("student", Api.map("schno", schno, "idno", loan.get("idno")))) {
                Map<?, ?> std = (Map<?, ?>) s;
                String grade = Api.str(std.get("grade"));
                String clsno = Api.str(std.get("classid"));
                if (!year.isEmpty() && !year.equals(grade) || Api.present(para.get("clsno")) && !clsno.equals(Api.str(para.get("clsno")))) continue;
                books.add(Api.map("no", std.get("no"), "name", std.get("name"), "name_book", loan.get("name_book"), "date_due", due));
                Map<String, Object> group = year.isEmpty()
                    ? groups.computeIfAbsent(grade, k -> Api.map("year", k, "yearname", k.matches("[1-9]") ? "一二三四五六七八九".charAt(Integer.parseInt(k) - 1) + "年級" : "幼兒園", "count", "0"))
                    : groups.computeIfAbsent(clsno, k -> Api.map("year", grade, "clsno", k, "clsname", std.get("classname"), "count", "0"));
                group.put("count", String.valueOf(Integer.parseInt(Api.str(group.get("count"))) + 1));
            }
        }
        if (Api.present(para.get("method"))) return Api.ok(books, Api.map("total_book_count", books.size()));
        return Api.ok(new ArrayList<>(groups.values()), Api.map("total_overdue", String.valueOf(books.size())));
    }

    /** The caller's entry on the course's roster; made (a new roster when there is none) when asked to. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Api api, String lesson, String idno, boolean make) {
        Map<String, Object> roster = null;
        for (Map<String, Object> bas : api.rows("signbas")) {
            if (lesson.equals(Api.str(bas.get("lessonid")))) roster = bas;
        }
        if (roster == null && !make) return null;
        if (roster == null) roster = api.insert("signbas", Api.map("lessonid", Long.parseLong("0" + lesson), "signlist", new ArrayList<>()));
        List<Object> list = (List<Object>) roster.get("signlist");
        for (Object o : list) {
            if (!idno.isEmpty() && idno.equals(Api.str(((Map<?, ?>) o).get("idno")))) return (Map<String, Object>) o;
        }
        if (!make) return null;
        Map<String, Object> entry = Api.map("id", (long) list.size() + 1, "lessonid", roster.get("lessonid"), "idno", idno);
        list.add(entry);
        return entry;
    }

    /** Signs a person of the course's roster in to the session (signnums); an ID not on the roster is refused. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> signin(Api api, Map<String, Object> para) {
        String idno = Api.str(para.get("signdata"));
        String lesson = Api.str(para.get("lessonid"));
        Map<String, Object> person = null;
        for (Map<String, Object> bas : api.rows("signbas")) {
            if (!lesson.equals(Api.str(bas.get("lessonid"))) || !(bas.get("signlist") instanceof List)) continue;
            for (Object o : (List<Object>) bas.get("signlist")) {
                if (!idno.isEmpty() && idno.equals(Api.str(((Map<?, ?>) o).get("idno")))) person = (Map<String, Object>) o;
            }
        }
        if (person == null) {
            Map<String, Object> refused = Api.value(0, 0L);
            ((Map<String, Object>) refused.get("result")).put("extra", Api.map("extramsg", Api.map("msg", "查無此研習人員")));
            return refused;
        }
        String num = "num" + Api.str(para.get("signnums"));
        for (Map<String, Object> data : api.rows("signdata")) {
            if (!lesson.equals(Api.str(data.get("lessonid")))) continue;
            List<Object> signed = data.get(num) instanceof List ? (List<Object>) data.get(num) : new ArrayList<>();
            boolean already = false;
            for (Object o : signed) already |= idno.equals(Api.str(((Map<?, ?>) o).get("idno")));
            if (!already) {
                Map<String, Object> rec = new LinkedHashMap<>(person);
                rec.put("id", (long) signed.size() + 1);
                rec.put("signtime", Api.str(para.get("signtime")) + "00");
                rec.put("state", "1");
                signed.add(rec);
            }
            data.put(num, signed);
        }
        Map<String, Object> ok = Api.value(1, 0L);
        ((Map<String, Object>) ok.get("result")).put("extra", Api.map("extramsg",
            Api.map("teaname", person.get("teaname"), "schname", person.get("schname"))));
        return ok;
    }

    /** Each command recorded, and its device's OnOff state set ("on" is on). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> commands(Api api, Map<String, Object> para, String schno) {
        List<?> cmds = para.get("commands") instanceof List ? (List<?>) para.get("commands") : List.of();
        for (Object o : cmds) {
            Map<String, Object> cmd = (Map<String, Object>) o;
            api.insert("ferqo/device-command", Api.map("structure_id", para.get("structureId"), "device_id", cmd.get("deviceId"),
                "entity_type", cmd.get("entityType"), "command", cmd.get("command")));
            for (Map<String, Object> dev : api.rows("ferqo/device")) {
                if (!Api.str(dev.get("device_id")).equals(Api.str(cmd.get("deviceId"))) || !schno.equals(Api.str(dev.get("schno")))) continue;
                for (Object e : dev.get("entities") instanceof List ? (List<Object>) dev.get("entities") : List.of()) {
                    Map<String, Object> entity = (Map<String, Object>) e;
                    if (!Api.str(entity.get("entity_type")).equals(Api.str(cmd.get("entityType")))) continue;
                    entity.put("attributes", Api.map("is_on", Api.map("value", "on".equals(Api.str(cmd.get("command"))))));
                }
            }
        }
        return Api.map("success", true);
    }
}
