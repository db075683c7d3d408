// Stand-in for the school's web API: the contact book's (web-clm2) own rules.
package schoolserver;

import java.util.List;
import java.util.Map;

/**
 * A parent's sign of a class's day: one a parent, class and day, asked for by getSign. The statistics: per class the
 * days written and the share of them its parents signed.
 * The contact book's settings (web-clm2 …/text): each setting is a row of the school (text_title,
 * text_content, text_content_1); a save changes the rows it names, a read answers them as one object,
 * a switch's "1"/"0" as true/false.
 */
final class HmbookRules implements Rules {
    private static final String TEXT = "web-clm2/service/oauth_data/text/";
    private static final String TEMPERATURE = "web-clm2/service/oauth_data/hmbook_temperature/";
    private static final String BOOK = "web-clm2/service/oauth_data/hmbook/";
    private static final String REPLY = "web-clm2/service/oauth_data/hmrply/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (r.path.equals(BOOK + "update") && ("00".equals(Api.str(r.para.get("msglib"))) && Api.present(r.para.get("subno")) || !Api.present(r.para.get("msglib")) && homework(api, r.para.get("id")) != null)) {
            return Api.json(200, Api.value(1, save(api, r.para, t == null ? "" : Json.text(api.role(t).get("schno"))).get("id")));
        }
        if (r.path.equals(BOOK + "select") && "getGroupList".equals(r.para.get("method")) && t != null) {
            return Api.json(200, Api.ok(groups(api, Json.text(api.role(t).get("schno")), Api.str(r.para.get("date"))), null));
        }
        if (r.path.equals(BOOK + "select") && "getStatistic".equals(r.para.get("method")) && t != null) {
            return Api.json(200, Api.ok(statistic(api, Json.text(api.role(t).get("schno")), Api.str(r.para.get("hmdate"))), null));
        }
        if (r.path.equals(BOOK + "select") && "getHomeworkList".equals(r.para.get("method"))) {
            String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
            return Api.json(200, Api.ok(Api.present(r.para.get("hmdate")) ? lessons(api, r.para, schno) : days(api, r.para, schno), null));
        }
        if (r.path.equals("web-clm2/service/oauth_data/hmrply/select") && "getReplyList".equals(r.para.get("method")) && t != null) {
            // the class's students at the caller's school, each with the day's sign (by one of the student's parents) and
            // the student's stored reply to the subject (rows of getReplyList)
            String schno = Json.text(api.role(t).get("schno"));
            List<Object> out = new java.util.ArrayList<>();
            for (Map<String, Object> std : api.rows("student")) {
                if (!Json.text(std.get("schno")).equals(schno) || !Json.text(std.get("classid")).equals(Api.str(r.para.get("clsno")))) continue;
                String reply = "";
                for (Map<String, Object> row : api.rows("web-clm2/hmrply")) {
                    if ("getReplyList".equals(row.get("method")) && Json.text(row.get("stdid")).equals(Json.text(std.get("stdid"))) && Json.text(row.get("clsno")).equals(Api.str(r.para.get("clsno")))
                            && (!Api.present(r.para.get("subno")) || Json.text(row.get("subno")).equals(Api.str(r.para.get("subno"))))) reply = Json.text(row.get("reply"));
                }
                boolean signed = api.rows("web-clm2/hmrply").stream().anyMatch(s -> !s.containsKey("method") && Json.text(s.get("clsno")).equals(Api.str(r.para.get("clsno")))
                        && Json.text(s.get("hmdate")).equals(Api.str(r.para.get("hmdate"))) && api.rows("account").stream().anyMatch(a -> Json.text(a.get("identity")).equals(Json.text(s.get("idno")))
                        && a.get("roles") instanceof List && ((List<?>) a.get("roles")).stream().anyMatch(role -> Json.text(((Map<?, ?>) role).get("stdid")).equals(Json.text(std.get("stdid")))
                        && Json.text(((Map<?, ?>) role).get("schno")).equals(schno))));
                out.add(Api.map("no", std.get("seatno"), "stdid", std.get("stdid"), "stdname", std.get("stdname"), "sign", signed ? "1" : "0", "reply", reply));
            }
            out.sort((x, y) -> Integer.compare(Integer.parseInt("0" + Json.text(((Map<?, ?>) x).get("no"))), Integer.parseInt("0" + Json.text(((Map<?, ?>) y).get("no")))));
            return Api.json(200, Api.ok(out, null));
        }
        if (r.path.equals(REPLY + "select") && "getSign".equals(r.para.get("method"))) return Api.json(200, Api.ok(signs(api, r.para), null));
        if (r.path.equals(REPLY + "insert") && "insertSign".equals(r.para.get("method")) && !signs(api, r.para).isEmpty()) {
            // one sign a parent, class and day: signing again is the sign already there
            return Api.json(200, Api.value(1, ((Map<?, ?>) signs(api, r.para).get(0)).get("id")));
        }
        if (r.path.endsWith("/lorneVexAuth/r/checkLorneVexSight") || r.path.endsWith("/newLorneVex/r/checkLorneVexSight2")) {
            // the registry of licensed centres by licence number; a number it doesn't know is an empty record
            List<Object> found = api.select("lorneVexAuth/checkLorneVexSight", Api.map("rec_no", Api.str(r.para.get("rec_no"))));
            return Api.json(200, List.of(found.isEmpty() || !Api.present(r.para.get("rec_no")) ? Api.map() : found.get(0)));
        }
        if (r.path.endsWith("/lorneVexAuth/r/getApplyQrCode") && t != null) return Api.json(200, List.of(applyCode(api, t)));
        if (r.path.endsWith("/lorneVexAuth/r/validateApplyToken")) return validate(api, Api.str(r.para.get("token")));
        if (r.path.endsWith("/galrebex/r/qr_code") && Api.present(r.para.get("sight_uuid"))) {
            // a student's pass at a centre: a code that lasts ten minutes
            return Api.json(200, List.of(Api.map("schno", r.para.get("schno"), "phone", r.para.get("phone"), "sight_uuid", r.para.get("sight_uuid"),
                    "qr_code", "PASS-" + r.para.get("sight_uuid") + "-" + java.util.UUID.randomUUID(), "end_time", later(10))));
        }
        if (r.path.contains("/lorneVex") || r.path.contains("/newStaff/") || r.path.contains("/newRec/") || r.path.contains("/newLorneVex/u/") || r.path.contains("/newLorneVex/c/")
                || r.path.contains("/hmbookBrowsingHistory/")) {
            Api.Reply centres = centres(api, r, t);
            if (centres != null) return centres;
        }
        if (r.path.endsWith("web-galrebex/res/pass/get_list") && Boolean.TRUE.equals(r.para.get("isClm2"))) {
            // a centre staff member's gate passes in the month asked: [{list:[{date, list:[pass]}]}]
            List<Object> days = new java.util.ArrayList<>();
            for (Map<String, Object> row : api.rows("pass")) {
                if (Json.text(row.get("phone")).equals(Api.str(r.para.get("phone"))) && row.get("list") instanceof List) {
                    days.addAll(within((List<?>) row.get("list"), Api.str(r.para.get("stime")), Api.str(r.para.get("etime"))));
                }
            }
            return Api.json(200, List.of(Api.map("list", days)));
        }
        if (r.path.equals(TEMPERATURE + "insert") && r.para.get("stds") instanceof List) return Api.json(200, Api.value(measure(api, r.para), 0L));
        if (r.path.equals(TEMPERATURE + "select") && t != null) return Api.json(200, temperatures(api, r.para, t));
        // the one reading the request names by its id; value is how many went
        if (r.path.equals(TEMPERATURE + "delete") && t != null) return Api.json(200, Api.value(api.delete("web-clm2/temperature", Api.map("id", r.para.get("id"))), r.para.get("id")));
        if (!r.path.startsWith(TEXT) || t == null) return null;
        Object schno = api.role(t).get("schno");
        List<Map<String, Object>> rows = api.rows("web-clm2/text");
        if (r.path.endsWith("/insert") && r.para.get("texts") instanceof List) {
            for (Object o : (List<?>) r.para.get("texts")) {
                if (!(o instanceof Map)) continue;
                Map<?, ?> text = (Map<?, ?>) o;
                Map<String, Object> row = null;
                for (Map<String, Object> have : rows) {
                    if (Json.text(have.get("schno")).equals(Json.text(schno))
                            && Json.text(have.get("text_title")).equals(Json.text(text.get("text_title")))) row = have;
                }
                if (row == null) rows.add(row = Api.map("schno", schno, "text_title", text.get("text_title")));
                row.put("text_content", text.get("text_content"));
                if (text.containsKey("text_content_1")) row.put("text_content_1", text.get("text_content_1"));
            }
            return Api.json(200, Api.value(1, 0L));
        }
        if (!r.path.endsWith("/select")) return null;
        return Api.json(200, Api.ok(new java.util.ArrayList<>(), settings(api, Json.text(schno))));
    }

    /** The school's contact book settings as one object, a switch's "1"/"0" as true/false. */
    private static Map<String, Object> settings(Api api, String schno) {
        Map<String, Object> settings = Api.map();
        for (Map<String, Object> row : api.rows("web-clm2/text")) {
            if (!Json.text(row.get("schno")).equals(schno)) continue;
            String title = Json.text(row.get("text_title"));
            String content = Json.text(row.get("text_content"));
            boolean flag = content.matches("[01]") && !title.matches(".*(_grade|_bascls|_times)");
            settings.put(title, flag ? (Object) content.equals("1") : content);
        }
        return settings;
    }

    /** A lesson's homework entry: one sent by its id, or the entry of its school, date, class and subject, is changed; else a new one is stored with the school. */
    private static Map<String, Object> save(Api api, Map<String, Object> para, String schno) {
        Map<String, Object> row = homework(api, para.get("id"));
        for (Map<String, Object> have : api.rows("hmbook")) {
            if (row == null && "homework".equals(have.get("method")) && schno.equals(Json.text(have.get("schno"))) && Json.text(have.get("sendto")).equals(Api.str(para.get("sendto")))
                    && Json.text(have.get("subno")).equals(Api.str(para.get("subno"))) && Json.text(have.get("date")).equals(Api.str(para.get("date")))) row = have;
        }
        if (row == null) {
            row = api.insert("hmbook", para);
            row.put("method", "homework");
            row.put("schno", schno);
        } else {
            row.put("content", para.get("content"));
            if (para.containsKey("attfile")) row.put("attfile", para.get("attfile"));
        }
        return row;
    }

    private static Map<String, Object> homework(Api api, Object id) {
        for (Map<String, Object> row : api.rows("hmbook")) {
            if ("homework".equals(row.get("method")) && Api.present(id) && Json.text(row.get("id")).equals(Api.str(id))) return row;
        }
        return null;
    }

    private static final String[] GRADES = {"幼兒園", "一年級", "二年級", "三年級", "四年級", "五年級", "六年級", "七年級", "八年級", "九年級"};

    /**
     * The school's day: per grade, each class with its tutor (the staff row of its teaid), students, the school's parents who signed that
     * day, and that day's entries (the first as "subject：content", whether any has photos or files).
     */
    @SuppressWarnings("unchecked")
    private static List<Object> groups(Api api, String schno, String date) {
        Map<String, Map<String, Object>> years = new java.util.TreeMap<>();
        for (Map<String, Object> cls : api.rows("bascls")) {
            String classid = Json.text(cls.get("classid"));
            if (!Json.text(cls.get("schno")).equals(schno) || classid.isEmpty()) continue;
            String grade = StdbasicmgtRules.grade(cls);
            Map<String, Object> year = years.computeIfAbsent(grade, g -> Api.map("type", "year", "year", g,
                    "yearname", g.matches("[0-9]") ? GRADES[Integer.parseInt(g)] : g, "stdcount", 0L, "cls", new java.util.ArrayList<>()));
            long students = 0;
            for (Map<String, Object> s : api.rows("student")) {
                if (Json.text(s.get("schno")).equals(schno) && Json.text(s.get("classid")).equals(classid)) students++;
            }
            java.util.Set<String> signed = new java.util.HashSet<>();
            for (Map<String, Object> sign : api.rows("web-clm2/hmrply")) {
                if (Json.text(sign.get("clsno")).equals(classid) && Json.text(sign.get("hmdate")).equals(date) && ofSchool(api, sign.get("idno"), schno)) signed.add(Json.text(sign.get("idno")));
            }
            String teacher = "";
            for (Map<String, Object> staff : api.rows("staff")) {
                if (Json.text(staff.get("schno")).equals(schno) && Json.text(staff.get("teaid")).equals(Json.text(cls.get("teaid")))) teacher = Json.text(staff.get("name"));
            }
            String first = "";
            boolean photo = false;
            boolean file = false;
            for (Map<String, Object> entry : api.rows("hmbook")) {
                if (!"homework".equals(entry.get("method")) || !Json.text(entry.get("schno")).equals(schno) || !Json.text(entry.get("sendto")).equals(classid) || !Json.text(entry.get("date")).equals(date)) continue;
                if (first.isEmpty()) first = Json.text(entry.get("subname")) + "：" + Json.text(entry.get("content"));
                Map<?, ?> att = entry.get("attfile") instanceof Map ? (Map<?, ?>) entry.get("attfile") : Map.of();
                photo |= att.get("photo") instanceof List && !((List<?>) att.get("photo")).isEmpty();
                file |= att.get("attachment") instanceof List && !((List<?>) att.get("attachment")).isEmpty();
            }
            year.put("stdcount", (Long) year.get("stdcount") + students);
            ((List<Object>) year.get("cls")).add(Api.map("clsno", classid, "classid", classid, "classname", cls.get("classname"),
                    "teaname", teacher, "signcount", (long) signed.size(), "stdcount", students, "has_photo", photo,
                    "has_attachment", file, "hmbook", first, "type", "cls"));
        }
        return new java.util.ArrayList<>(years.values());
    }

    /** Per class of the school: the days written up to the date, and the share of its pupils' written days that the school's parents signed. */
    private static List<Object> statistic(Api api, String schno, String date) {
        List<Object> out = new java.util.ArrayList<>();
        for (Map<String, Object> cls : api.rows("bascls")) {
            String classid = Json.text(cls.get("classid"));
            if (!Json.text(cls.get("schno")).equals(schno) || classid.isEmpty()) continue;
            java.util.Set<String> days = new java.util.TreeSet<>();
            for (Map<String, Object> entry : api.rows("hmbook")) {
                if ("homework".equals(entry.get("method")) && Json.text(entry.get("schno")).equals(schno) && Json.text(entry.get("sendto")).equals(classid) && Json.text(entry.get("date")).compareTo(date) <= 0) days.add(Json.text(entry.get("date")));
            }
            long students = api.rows("student").stream().filter(s -> Json.text(s.get("schno")).equals(schno) && Json.text(s.get("classid")).equals(classid)).count();
            long signs = api.rows("web-clm2/hmrply").stream().filter(s -> !s.containsKey("method") && Json.text(s.get("clsno")).equals(classid)
                    && days.contains(Json.text(s.get("hmdate"))) && ofSchool(api, s.get("idno"), schno)).count();
            out.add(Api.map("clsno", classid, "clsname", cls.get("classname"), "write_count", String.valueOf(days.size()),
                    "sign_rate", String.valueOf(students * days.size() == 0 ? 0 : Math.round(100.0 * signs / (students * days.size())))));
        }
        return out;
    }

    /** Whether the ID is a person's of the school (an account with a role there). */
    private static boolean ofSchool(Api api, Object idno, String schno) {
        return api.rows("account").stream().anyMatch(a -> Json.text(a.get("identity")).equals(Json.text(idno)) && a.get("roles") instanceof List
                && ((List<?>) a.get("roles")).stream().anyMatch(role -> Json.text(((Map<?, ?>) role).get("schno")).equals(schno)));
    }

    /** A parent's signs of a class's day: the rows of hmrply with that class, date and ID. */
    private static List<Object> signs(Api api, Map<String, Object> para) {
        List<Object> out = new java.util.ArrayList<>();
        for (Map<String, Object> s : api.rows("web-clm2/hmrply")) {
            if (!s.containsKey("method") && Api.present(para.get("idno")) && Json.text(s.get("idno")).equals(Api.str(para.get("idno")))
                    && Json.text(s.get("clsno")).equals(Api.str(para.get("clsno"))) && Json.text(s.get("hmdate")).equals(Api.str(para.get("hmdate")))) out.add(s);
        }
        return out;
    }

    /** A class's lessons at the caller's school (the rows of hmbook with no method) on a day, each with that day's entries of its subject. */
    private static List<Object> lessons(Api api, Map<String, Object> para, String schno) {
        List<Object> out = new java.util.ArrayList<>();
        for (Map<String, Object> lesson : api.rows("hmbook")) {
            if (lesson.containsKey("method") || !Json.text(lesson.get("clsno")).equals(Api.str(para.get("clsno"))) || !schno.equals(Json.text(lesson.get("schno")))) continue;
            List<Object> entries = new java.util.ArrayList<>();
            for (Map<String, Object> row : api.rows("hmbook")) {
                if ("homework".equals(row.get("method")) && schno.equals(Json.text(row.get("schno"))) && Json.text(row.get("sendto")).equals(Json.text(lesson.get("clsno")))
                        && Json.text(row.get("subno")).equals(Json.text(lesson.get("subno")))
                        && Json.text(row.get("date")).equals(Api.str(para.get("hmdate")))) entries.add(row);
            }
            Map<String, Object> day = new java.util.LinkedHashMap<>(lesson);
            day.put("sublist", entries);
            out.add(day);
        }
        return out;
    }

    /** A class's entries of a subject at the caller's school (a grade's classes' for "10X", as the copy picker asks), by day and class: [{date, clsno, sublist:[entry]}]. */
    private static List<Object> days(Api api, Map<String, Object> para, String schno) {
        String cls = Api.str(para.get("clsno"));
        Map<String, List<Object>> byDay = new java.util.TreeMap<>();
        for (Map<String, Object> row : api.rows("hmbook")) {
            String sendto = Json.text(row.get("sendto"));
            if (!"homework".equals(row.get("method")) || !schno.equals(Json.text(row.get("schno"))) || !(sendto.equals(cls) || cls.endsWith("X") && sendto.startsWith(cls.substring(0, cls.length() - 1)))
                    || !Json.text(row.get("subno")).equals(Api.str(para.get("subno")))) continue;
            byDay.computeIfAbsent(Json.text(row.get("date")) + " " + sendto, d -> new java.util.ArrayList<>()).add(row);
        }
        List<Object> out = new java.util.ArrayList<>();
        for (Map.Entry<String, List<Object>> day : byDay.entrySet()) out.add(Api.map("date", day.getKey().split(" ")[0], "clsno", day.getKey().split(" ")[1], "sublist", day.getValue()));
        return out;
    }

    /**
     * Readings of the day: a student's reading sent with its id is changed, else a new one is taken (the
     * teacher's temperature_tea or the parent's temperature), with the time sent (else now) and whether it is a fever.
     */
    private static long measure(Api api, Map<String, Object> para) {
        long n = 0;
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        for (Object o : (List<?>) para.get("stds")) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> std = (Map<?, ?>) o;
            boolean parent = std.containsKey("temperature") && !std.containsKey("temperature_tea");
            String value = Json.text(parent ? std.get("temperature") : std.get("temperature_tea"));
            Map<String, Object> reading = null;
            for (Map<String, Object> row : api.rows("web-clm2/temperature")) {
                if (Api.present(std.get("id")) && Json.text(row.get("id")).equals(Json.text(std.get("id")))) reading = row;
            }
            if (reading == null) {
                reading = api.insert("web-clm2/temperature", Api.map("date", para.get("date"), "clsno", para.get("clsno"),
                        "stdid", std.get("stdid"), "stdname", std.get("stdname")));
            }
            reading.put(parent ? "temperature_par" : "temperature_tea", value);
            // the time the app sends (a teacher's reply_time, a parent's med_date and med_time: the date and HHmm), else now
            String time = parent ? Api.str(std.get("med_date")) + Api.str(std.get("med_time")) : Api.str(std.get("reply_time"));
            reading.put(parent ? "time_par" : "time_tea", time.length() < 12 ? now : (time + "00").substring(0, 14));
            reading.put("hot", value.matches("\\d+(\\.\\d+)?") && Double.parseDouble(value) >= 37.5);
            n++;
        }
        return n;
    }

    /**
     * The class's students, each with the day's readings; without a class, one row a class of the school with its
     * pupils measured that day by the tutor and by a parent (a value above 0) and its feverish pupils (list). The
     * extra holds the school's settings and its feverish pupils' number (the class's, with a class).
     */
    private static Map<String, Object> temperatures(Api api, Map<String, Object> para, Api.Token t) {
        String schno = Json.text(api.role(t).get("schno"));
        List<Object> out = new java.util.ArrayList<>();
        long hot = 0;
        for (Map<String, Object> cls : api.rows("bascls")) {
            String classid = Json.text(cls.get("classid"));
            if (!Json.text(cls.get("schno")).equals(schno) || classid.isEmpty() || Api.present(para.get("clsno")) && !classid.equals(Api.str(para.get("clsno")))) continue;
            List<Object> pupils = new java.util.ArrayList<>();
            List<Object> fever = new java.util.ArrayList<>();
            long tea = 0;
            long par = 0;
            for (Map<String, Object> s : api.rows("student")) {
                if (!Json.text(s.get("schno")).equals(schno) || !Json.text(s.get("classid")).equals(classid)) continue;
                List<Map<String, Object>> readings = new java.util.ArrayList<>();
                for (Map<String, Object> row : api.rows("web-clm2/temperature")) {
                    if (Json.text(row.get("stdid")).equals(Json.text(s.get("stdid"))) && Json.text(row.get("date")).equals(Api.str(para.get("date")))) readings.add(row);
                }
                Map<String, Object> pupil = Api.map("clsno", classid, "stdid", s.get("stdid"), "seatno", s.get("seatno"), "stdname", s.get("stdname"), "temp_data_list", readings);
                pupils.add(pupil);
                if (readings.stream().anyMatch(row -> Json.text(row.get("temperature_tea")).matches("0*[1-9][0-9.]*"))) tea++;
                if (readings.stream().anyMatch(row -> Json.text(row.get("temperature_par")).matches("0*[1-9][0-9.]*"))) par++;
                if (readings.stream().anyMatch(row -> Boolean.TRUE.equals(row.get("hot")))) fever.add(pupil);
            }
            hot += fever.size();
            out.addAll(Api.present(para.get("clsno")) ? pupils : List.of(Api.map("classid", classid, "classname", cls.get("classname"), "stdcount", (long) pupils.size(),
                    "temperature_tea_count", tea, "temperature_par_count", par, "list", fever)));
        }
        Map<String, Object> extra = settings(api, schno);
        extra.put("temperature_hot_count", hot);
        return Api.ok(out, extra);
    }

    private static String later(int minutes) {
        return java.time.LocalDateTime.now().plusMinutes(minutes).format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /** The school's code for a centre's application: a new token that lasts ten minutes. */
    private static Map<String, Object> applyCode(Api api, Api.Token t) {
        Map<String, Object> role = api.role(t);
        Map<String, Object> code = Api.map("schno", role.get("schno"), "schname", role.get("schname"), "type", "LorneVexApply",
                "token", java.util.UUID.randomUUID().toString(), "end_time", later(10));
        api.rows("lorneVexAuth/token").add(code);
        return code;
    }

    /** A scanned application code: its school while it lasts. */
    private static Api.Reply validate(Api api, String token) {
        String now = later(0);
        for (Map<String, Object> code : api.rows("lorneVexAuth/token")) {
            if (Json.text(code.get("token")).equals(token) && Json.text(code.get("end_time")).compareTo(now) > 0) {
                return Api.json(200, List.of(Api.map("schno", code.get("schno"), "schname", code.get("schname"))));
            }
        }
        return Api.json(400, Api.map("status", "fail", "message", "0x1602: QR Code 已失效，請重新掃描"));
    }

    private static final String CENTRES = "lorneVexList";
    private static final String STAFF = "lorneVexList/getStaffList";
    private static final String AUTHS = "newRec";
    private static final String PENDING = "lorneVexAuth/getPendingList";

    /**
     * After-school centres: one set of rows each for the centres, their staff, the schools' authorisations
     * and the pending applications; every list is joined from them when it is read.
     */
    private static Api.Reply centres(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> p = r.para;
        String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
        if (r.path.endsWith("/lorneVexList/r/getLorneVexSightList") && t != null) {
            List<Object> out = new java.util.ArrayList<>();
            for (Map<String, Object> auth : api.rows(AUTHS)) {
                Map<String, Object> centre = one(api, CENTRES, "uuid", auth.get("sightUuid"));
                if (!Json.text(auth.get("schno")).equals(schno) || centre == null) continue;
                Map<String, Object> row = new java.util.LinkedHashMap<>(centre);
                row.put("recUuid", auth.get("uuid"));
                for (String k : new String[]{"rec_name", "rec_posname", "recConTime"}) row.put(k, auth.get(k));
                row.put("staffRegCount", (long) api.select(STAFF, Api.map("sightUuid", centre.get("uuid"))).size());
                out.add(row);
            }
            return Api.json(200, out);
        }
        if (r.path.endsWith("/lorneVexList/r/getLorneVexSightListByStaff")) {
            List<Object> out = new java.util.ArrayList<>();
            for (Map<String, Object> staff : api.rows(STAFF)) {
                Map<String, Object> centre = one(api, CENTRES, "uuid", staff.get("sightUuid"));
                if (!Json.text(staff.get("staffMobile")).equals(Api.str(p.get("staffMobile"))) || centre == null) continue;
                Map<String, Object> row = new java.util.LinkedHashMap<>(centre);
                for (String k : new String[]{"staffName", "staffMobile", "staffAuth"}) row.put(k, staff.get(k));
                row.put("staffRegCount", (long) api.select(STAFF, Api.map("sightUuid", centre.get("uuid"))).size());
                List<Object> schools = new java.util.ArrayList<>();
                for (Map<String, Object> auth : api.rows(AUTHS)) {
                    if (!Json.text(auth.get("sightUuid")).equals(Json.text(centre.get("uuid")))) continue;
                    Map<String, Object> sch = one(api, "school", "schno", auth.get("schno"));
                    schools.add(Api.map("recUuid", auth.get("uuid"), "recSchno", auth.get("schno"),
                            "recSchname", sch == null ? auth.get("schname") : sch.get("sname"), "sightUuid", centre.get("uuid")));
                }
                row.put("authSchList", schools);
                out.add(row);
            }
            return Api.json(200, out);
        }
        if (r.path.endsWith("/newLorneVex/u/setLorneVexSight")) {
            Map<String, Object> centre = one(api, CENTRES, "uuid", p.get("uuid"));
            if (centre == null) return Api.json(400, Api.map("status", "fail", "message", "查無安親班"));
            for (String k : new String[]{"name", "rec_no", "croad", "ccountryId", "ccityId"}) if (p.containsKey(k)) centre.put(k, p.get(k));
            if (p.containsKey("ccountryId")) centre.put("ccountry_id", p.get("ccountryId"));
            if (p.containsKey("ccityId")) centre.put("ccity_id", p.get("ccityId"));
            return Api.json(200, List.of(centre));
        }
        if (r.path.endsWith("/newStaff/c/newStaff")) {
            // a staff member the manager adds (name and mobile) is a teacher of the centre unless a position is sent
            Map<String, Object> staff = api.insert(STAFF, Api.map("sightUuid", p.get("sightUuid"), "staffName", p.get("staffName"),
                    "staffMobile", p.get("staffMobile"), "staffPosname", Api.present(p.get("staffPosname")) ? p.get("staffPosname") : "老師", "staffAuth", Api.present(p.get("staffAuth")) ? p.get("staffAuth") : "1",
                    "suspendStatus", "0"));
            if (!Api.present(staff.get("uuid"))) staff.put("uuid", java.util.UUID.randomUUID().toString());
            return Api.json(200, List.of(staff));
        }
        if (r.path.endsWith("/lorneVexAuth/r/getPendingList") && t != null) {
            List<Object> out = new java.util.ArrayList<>();
            for (Map<String, Object> apply : api.rows(PENDING)) {
                if (Json.text(apply.get("schno")).equals(schno) && !Api.present(apply.get("status"))) out.add(apply);
            }
            return Api.json(200, out);
        }
        if ((r.path.endsWith("/lorneVexAuth/u/approve") || r.path.endsWith("/lorneVexAuth/u/reject")) && t != null) {
            Map<String, Object> apply = one(api, PENDING, "uuid", p.get("uuid"));
            if (apply == null || Api.present(apply.get("status"))) return Api.json(400, Api.map("status", "fail", "message", "查無待審核申請"));
            boolean pass = r.path.endsWith("/approve");
            apply.put("status", pass ? "approved" : "returned");
            if (!pass) apply.put("memo", p.get("memo"));
            if (pass) authorise(api, t, Json.text(apply.get("schno")), apply.get("sight_uuid"));
            return Api.json(200, List.of(apply));
        }
        if (r.path.endsWith("/newLorneVex/c/newLorneVexSight") && t != null) {
            // a centre the registry doesn't know: the school adds it, authorised by the school, its head its manager
            Map<String, Object> centre = api.insert(CENTRES, Api.map("uuid", java.util.UUID.randomUUID().toString(), "name", p.get("name"), "rec_no", p.get("rec_no"),
                    "ceoName", p.get("ceoName"), "ceoMobile", p.get("ceoMobile"), "ccountry_id", p.get("ccountryId"), "ccity_id", p.get("ccityId"), "croad", p.get("croad")));
            api.insert(STAFF, Api.map("uuid", java.util.UUID.randomUUID().toString(), "sightUuid", centre.get("uuid"), "staffName", p.get("ceoName"),
                    "staffMobile", p.get("ceoMobile"), "staffPosname", "負責人", "staffAuth", "4", "suspendStatus", "0"));
            authorise(api, t, schno, centre.get("uuid"));
            return Api.json(200, List.of(centre));
        }
        if (r.path.endsWith("/newRec/c/newRec") && t != null) {
            // a licensed centre found in the registry: the school authorises it (the registry's record joins the centres once)
            Map<String, Object> known = one(api, "lorneVexAuth/checkLorneVexSight", "uuid", p.get("sight_uuid"));
            if (one(api, CENTRES, "uuid", p.get("sight_uuid")) == null && known != null) api.insert(CENTRES, new java.util.LinkedHashMap<>(known));
            if (one(api, CENTRES, "uuid", p.get("sight_uuid")) == null) return Api.json(400, Api.map("status", "fail", "message", "查無安親班"));
            return Api.json(200, List.of(authorise(api, t, schno, p.get("sight_uuid"))));
        }
        if (r.path.endsWith("/hmbookBrowsingHistory/r/getPersonalHmbookBrowsingHistoryList")) {
            // a centre staff member's views of the schools' contact books, the days of the month asked
            List<Object> rows = new java.util.ArrayList<>();
            for (Map<String, Object> row : api.rows("hmbookBrowsingHistory/getPersonalHmbookBrowsingHistoryList")) {
                if (Json.text(row.get("mobile")).equals(Api.str(p.get("mobile")))) rows.add(row);
            }
            return Api.json(200, within(rows, Api.str(p.get("sdate")), Api.str(p.get("edate"))));
        }
        return null;
    }

    /** The school's authorisation of a centre, made by the caller today. */
    private static Map<String, Object> authorise(Api api, Api.Token t, String schno, Object sightUuid) {
        Map<String, Object> role = api.role(t);
        Map<String, Object> staff = one(api, "staff", "teaid", role.get("teaid"));
        return api.insert(AUTHS, Api.map("uuid", java.util.UUID.randomUUID().toString(), "schno", schno, "sightUuid", sightUuid,
                "rec_name", staff == null ? "" : staff.get("name"), "rec_posname", role.get("posname"), "recConTime", later(0).substring(0, 8)));
    }

    private static Map<String, Object> one(Api api, String res, String key, Object value) {
        for (Map<String, Object> row : api.rows(res)) {
            if (Api.present(value) && Json.text(row.get(key)).equals(Json.text(value))) return row;
        }
        return null;
    }

    /** The day rows (each with its yyyyMMdd "date") from the first day to the last, both given as yyyyMMdd… */
    private static List<Object> within(List<?> days, String from, String to) {
        List<Object> out = new java.util.ArrayList<>();
        String a = from.length() >= 8 ? from.substring(0, 8) : from;
        String b = to.length() >= 8 ? to.substring(0, 8) : to;
        for (Object o : days) {
            String d = o instanceof Map ? Json.text(((Map<?, ?>) o).get("date")) : "";
            if (d.compareTo(a) >= 0 && d.compareTo(b) <= 0) out.add(o);
        }
        return out;
    }
}
