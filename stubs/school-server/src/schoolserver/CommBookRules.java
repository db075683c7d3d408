// Stand-in for the school's web API: the contact book's and the suggestion box's own rules.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The suggestion box (web-suggest …/suggest/&lt;op&gt;): a suggestion is a row with no method, its messages
 * are the rows of method getMsg. A new suggestion gets its date, status and the student's class; a
 * parent lists their own, the school its school's, within the asked dates; messages page by id.
 */
final class CommBookRules implements Rules {
    private static final String SUGGEST = "web-suggest/service/oauth_data/suggest/";
    private static final String BOOK = "web-comm_book/service/oauth_data/";
    private static final String SIGN = BOOK + "sign/";
    private static final String SETTING = "web-suggest/service/oauth_data/suggest_setting/";
    private static final String CSL = "web-counseling/service/oauth_data/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        // the contact book's announcements, messages and lessons, the repair requests and their places and the counseling cases
        // are a school's own: a read and a new one take the caller's school
        if (t != null && r.path.matches(BOOK + "(ann|msg|lsn)/(select|insert)|(.*/)?web-maintain/maintain_(detail2|lib)/(select|insert)"
                + "|web-counseling/service/oauth_data/(cslmain|cslform)/select")) r.para.put("schno", api.role(t).get("schno"));
        // a parent's lessons are the child's class's
        if (t != null && r.path.equals(BOOK + "lsn/select") && "par".equals(api.role(t).get("role"))) r.para.put("clsno", api.role(t).get("stdclsno"));
        // a teacher's courses (getStc) are his own at his school
        if (t != null && r.path.equals(BOOK + "stc/select")) r.para.putAll(Api.map("schno", api.role(t).get("schno"), "teaid", api.role(t).get("teaid")));
        // a parent's recipients (getStcTea) are the teachers of the child's own class at its school
        if (r.path.equals(BOOK + "stc_tea/select")) {
            for (Map<String, Object> s : api.rows("student")) {
                if (Json.text(s.get("idno")).equals(Api.str(r.para.get("stdidno")))) r.para.putAll(Api.map("schno", s.get("schno"), "clsno", s.get("classid")));
            }
        }
        if (r.path.startsWith(SETTING)) return qa(api, r, t);
        // a counseling form's sign or return closes its flow's open step, and a return ends the flow there: no step stays open, so
        // the panel, which shows the last step once none is open, reads the refusal as the list does; a form waits for the caller when that step is his
        if (t != null && r.path.equals(CSL + "cslmainflow/update") && openStep(api, r.para.get("csl_uuid")) != null) {
            Map<String, Object> step = openStep(api, r.para.get("csl_uuid"));
            step.put("sign_status", "1".equals(Api.str(r.para.get("sign_tag"))) ? "1" : "0");
            for (Map<String, Object> f : api.rows("web-counseling/cslform")) {
                List<?> flow = f.get("sign_flow") instanceof List ? (List<?>) f.get("sign_flow") : List.of();
                if ("0".equals(step.get("sign_status")) && Api.str(r.para.get("csl_uuid")).equals(Api.str(f.get("cslUuid"))) && flow.contains(step)) flow.subList(flow.indexOf(step) + 1, flow.size()).clear();
            }
        }
        if (t != null && r.path.equals(CSL + "cslmain/select") && "formList".equals(Api.str(r.para.get("keyword")))) return formList(api, r.para, t);
        if (r.path.equals(BOOK + "hwk_proc/insert")) return handIn(api, r.para);
        if (r.path.equals(BOOK + "hwk/insert")) return newHwk(api, r.para, t);
        if (r.path.equals(BOOK + "hwk/select")) return Api.json(200, Api.ok(homework(api, r.para, t), null));
        if (r.path.equals(SIGN + "insert")) return sign(api, r.para, t);
        if (r.path.equals(BOOK + "pty/select") && t != null) return Api.json(200, Api.ok(sections(api, r.para, t), null));
        // a message gets its uuid (its reply names it) and the parent's child, and it and its reply keep their day, for the reads' dates
        if (r.path.equals(BOOK + "msg/insert")) r.para.putAll(Api.map("uuid", UUID.randomUUID().toString(), "cnt_date", now("yyyyMMdd")));
        // a new lesson (sent with an empty uuid) gets its uuid, which its edit names
        if (r.path.equals(BOOK + "lsn/insert") && !Api.present(r.para.get("uuid"))) r.para.put("uuid", UUID.randomUUID().toString());
        if (r.path.equals(BOOK + "msg/insert") && child(api, t) != null) r.para.put("std_idno", child(api, t).get("idno"));
        if (r.path.equals(BOOK + "msg/update") && Api.present(r.para.get("reply_cnt"))) r.para.put("reply_date", now("yyyyMMdd"));
        if (r.path.equals(BOOK + "msg/select")) return Api.json(200, Api.ok(notes(api, r.para, t), null));
        if (r.path.equals(SIGN + "select") && !Api.present(r.para.get("std_idno")) && t != null) return signs(api, r.para, t);
        if (!r.path.startsWith(SUGGEST)) return null;
        String op = r.path.substring(SUGGEST.length());
        String method = Api.str(r.para.get("method"));
        if (op.equals("insert") && method.equals("newSuggest")) return newSuggest(api, r.para, t);
        if (op.equals("insert") && method.equals("insertMsg")) {
            Map<String, Object> msg = api.insert("suggest", r.para);
            msg.put("method", "getMsg");
            msg.put("date", now("yyyyMMddHHmmss"));
            return Api.json(200, Api.value(1, msg.get("id")));
        }
        if (op.equals("update") && method.equals("closeSuggest")) {
            // a closed suggestion leaves the open ones (status 1)
            r.para.put("status", "2");
            return null;
        }
        if (!op.equals("select")) return null;
        if (method.equals("getSuggestStat")) return Api.json(200, Api.ok(stats(api, t), null));
        if (method.equals("getMsg")) return Api.json(200, Api.ok(messages(api, r.para), api.extra("suggest", method)));
        if (!method.isEmpty() && !method.equals("getParSuggestList") && !method.equals("searchSuggest")) return null;
        String keyword = Api.str(r.para.get("keyword"));
        List<Object> out = new ArrayList<>();
        String from = Api.str(r.para.get("sdate"));
        String to = Api.str(r.para.get("edate"));
        for (Map<String, Object> row : api.rows("suggest")) {
            if (row.containsKey("method")) continue;
            String day = Json.text(row.get("date"));
            day = day.length() > 8 ? day.substring(0, 8) : day;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            if (!method.equals("getParSuggestList") && t != null && !Json.text(api.role(t).get("schno")).equals(Json.text(row.get("schno")))) continue;
            if (method.equals("searchSuggest") && !said(api, row, keyword)) continue;
            if (method.equals("getParSuggestList") && (!Api.str(r.para.get("creator_idno")).equals(Json.text(row.get("creator_idno")))
                    || !Api.str(r.para.get("stdid")).equals(Json.text(row.get("stdid"))))) continue;
            out.add(row);
        }
        return Api.json(200, Api.ok(out, Api.map("suggest_type", api.select("suggest_type", Api.map()))));
    }

    /**
     * A student's record of a homework (hwk_proc: one row a homework and student, its records in proc_list):
     * a record sent again by its uuid is changed, else a new one is handed in, "00" (handed in) or, after a
     * record marked "01" (needs correction), "02" (corrected).
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply handIn(Api api, Map<String, Object> para) {
        Map<String, Object> mine = null;
        for (Map<String, Object> row : api.rows("hwk_proc")) {
            if (Json.text(row.get("hwk_uuid")).equals(Api.str(para.get("hwk_uuid")))
                    && Json.text(row.get("std_idno")).equals(Api.str(para.get("std_idno"))) && row.get("proc_list") instanceof List) mine = row;
        }
        if (mine == null) {
            mine = Api.map("hwk_uuid", para.get("hwk_uuid"), "std_idno", para.get("std_idno"), "proc_list", new ArrayList<>());
            api.rows("hwk_proc").add(mine);
        }
        List<Object> procs = (List<Object>) mine.get("proc_list");
        for (Object o : procs) {
            Map<String, Object> proc = (Map<String, Object>) o;
            if (Api.present(para.get("uuid")) && Api.str(para.get("uuid")).equals(Json.text(proc.get("uuid")))) {
                proc.put("hwk_cnt", para.get("hwk_cnt"));
                proc.put("res_list", para.get("res_list"));
                return Api.json(200, Api.value(1, 0L));
            }
        }
        boolean correcting = !procs.isEmpty() && "01".equals(Json.text(((Map<String, Object>) procs.get(procs.size() - 1)).get("status")));
        procs.add(Api.map("uuid", UUID.randomUUID().toString(), "hwk_uuid", para.get("hwk_uuid"), "no", (long) procs.size() + 1,
                "hwk_cnt", para.get("hwk_cnt"), "res_list", para.get("res_list"), "status", correcting ? "02" : "00",
                "handin_time", now("yyyyMMddHHmm")));
        return Api.json(200, Api.value(1, 0L));
    }

    /**
     * A new homework gets its uuid and the teacher's school (its class is counted in that school), and each
     * student of its class a record row (hwk_proc, no records yet) that their hand-in form is built from.
     */
    private static Api.Reply newHwk(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> row = api.insert("hwk", para);
        if (!Api.present(row.get("uuid"))) row.put("uuid", UUID.randomUUID().toString());
        if (t != null) row.put("schno", api.role(t).get("schno"));
        for (Map<String, Object> s : api.rows("student")) {
            if (Json.text(s.get("schno")).equals(Json.text(row.get("schno"))) && Json.text(s.get("classid")).equals(Json.text(row.get("clsno")))) {
                api.rows("hwk_proc").add(Api.map("hwk_uuid", row.get("uuid"), "std_idno", s.get("idno"), "proc_list", new ArrayList<>()));
            }
        }
        return Api.json(200, Api.value(1, row.get("id")));
    }

    /**
     * The homework rows, each with its class size (std_count) and the students who handed it in (proc_count).
     * A parent's (std_idno) are those of the child's class, a school user's their school's; getFinishedHomework those the child handed in
     * (last record not "01", needs correction), getOutDateHomework those not handed in past their deadline,
     * getUnfinishedHomework the rest; a teacher's "assign" (待批閱) those with a hand-in not yet marked ("00" or "02").
     */
    @SuppressWarnings("unchecked")
    private static List<Object> homework(Api api, Map<String, Object> para, Api.Token t) {
        String method = Api.str(para.get("method"));
        String idno = Api.str(para.get("std_idno"));
        Map<String, Object> child = null;
        for (Map<String, Object> s : api.rows("student")) {
            if (!idno.isEmpty() && idno.equals(Json.text(s.get("idno")))) child = s;
        }
        String now = now("yyyyMMddHHmm");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> hwk : api.rows("hwk")) {
            String schno = Json.text(hwk.get("schno"));
            if (child != null && (!Json.text(child.get("classid")).equals(Json.text(hwk.get("clsno"))) || !schno.equals(Json.text(child.get("schno"))))) continue;
            if (child == null && t != null && !schno.equals(Json.text(api.role(t).get("schno")))) continue;
            long size = 0;
            for (Map<String, Object> s : api.rows("student")) {
                if (schno.equals(Json.text(s.get("schno"))) && Json.text(s.get("classid")).equals(Json.text(hwk.get("clsno")))) size++;
            }
            long handedIn = 0;
            boolean done = false;
            boolean unmarked = false;
            for (Map<String, Object> proc : api.rows("hwk_proc")) {
                if (!Json.text(proc.get("hwk_uuid")).equals(Json.text(hwk.get("uuid"))) || !(proc.get("proc_list") instanceof List)) continue;
                List<Object> records = (List<Object>) proc.get("proc_list");
                if (records.isEmpty()) continue;
                handedIn++;
                String last = Json.text(((Map<String, Object>) records.get(records.size() - 1)).get("status"));
                if (last.equals("00") || last.equals("02")) unmarked = true;
                if (child != null && Json.text(proc.get("std_idno")).equals(idno)) {
                    done = !"01".equals(Json.text(((Map<String, Object>) records.get(records.size() - 1)).get("status")));
                }
            }
            boolean late = !done && (Json.text(hwk.get("deadline_date")) + Json.text(hwk.get("deadline_time"))).compareTo(now) < 0;
            if (method.equals("getFinishedHomework") && !done || method.equals("getOutDateHomework") && !late
                    || method.equals("getUnfinishedHomework") && (done || late) || Api.str(para.get("type")).equals("assign") && !unmarked) continue;
            Map<String, Object> row = new java.util.LinkedHashMap<>(hwk);
            row.put("std_count", size);
            row.put("proc_count", handedIn);
            out.add(row);
        }
        return out;
    }

    /**
     * 家長留言: a parent's are their child's, a school user's those written to them; "unreply" the messages with no reply yet,
     * "replied" those replied within the dates, else those written within them.
     */
    private static List<Object> notes(Api api, Map<String, Object> para, Api.Token t) {
        if (t != null && !"par".equals(api.role(t).get("role"))) para.put("rec_idno", api.role(t).get("teaid"));
        if (child(api, t) != null) para.put("std_idno", child(api, t).get("idno"));
        String type = Api.str(para.remove("type"));
        String from = Api.str(para.remove("sdate"));
        String to = Api.str(para.remove("edate"));
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("msg", para)) {
            Map<?, ?> m = (Map<?, ?>) o;
            String day = Json.text(m.get(type.equals("replied") ? "reply_date" : "cnt_date"));
            if (!type.isEmpty() && Api.present(m.get("reply_cnt")) != type.equals("replied")) continue;
            if (!from.isEmpty() && day.compareTo(from) < 0 || !to.isEmpty() && day.compareTo(to) > 0) continue;
            out.add(o);
        }
        return out;
    }

    /** A parent's signature of the contact book: the server adds the time, the student and the parent's name. */
    private static Api.Reply sign(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> row = api.insert("sign", para);
        row.put("sign_time", now("HHmm"));
        for (Map<String, Object> s : api.rows("student")) {
            if (Json.text(s.get("idno")).equals(Api.str(para.get("std_idno")))) row.put("stdname", s.get("stdname"));
        }
        Map<String, Object> account = t == null ? null : api.account(t.account);
        if (account != null) row.put("par_name", account.get("user_name"));
        return Api.json(200, Api.value(1, row.get("id")));
    }

    /** A parent's child: the student of the role's stdid at its school; null for others. */
    private static Map<String, Object> child(Api api, Api.Token t) {
        Map<String, Object> role = t == null ? Map.of() : api.role(t);
        for (Map<String, Object> s : api.rows("student")) {
            if ("par".equals(role.get("role")) && Json.text(s.get("stdid")).equals(Json.text(role.get("stdid")))
                    && Json.text(s.get("schno")).equals(Json.text(role.get("schno")))) return s;
        }
        return null;
    }

    /** The tutor's class: the class whose teaid and schno are the caller's; null for one who tutors none. */
    private static Map<String, Object> tutorClass(Api api, Api.Token t) {
        Map<String, Object> role = api.role(t);
        for (Map<String, Object> c : api.rows("bascls")) {
            if (Api.present(c.get("teaid")) && Json.text(c.get("teaid")).equals(Json.text(role.get("teaid"))) && Json.text(c.get("schno")).equals(Json.text(role.get("schno")))) return c;
        }
        return null;
    }

    /** The sections (getPty); a class_list holds the caller's own class as its tutor, on duty (its sign list), or none. */
    @SuppressWarnings("unchecked")
    private static List<Object> sections(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> c = tutorClass(api, t);
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("pty", para)) {
            Map<String, Object> row = new java.util.LinkedHashMap<>((Map<String, Object>) o);
            if (row.containsKey("class_list")) row.put("class_list", c == null ? List.of() : List.of(Api.map("clsno", c.get("classid"), "clsname", c.get("classname"), "is_on_duty", true)));
            out.add(row);
        }
        return out;
    }

    /** The teacher's class on a day: each student with their signature, if any, and the counts. */
    private static Api.Reply signs(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> role = api.role(t);
        String classid = tutorClass(api, t) == null ? null : Json.text(tutorClass(api, t).get("classid"));
        List<Object> out = new ArrayList<>();
        long signed = 0;
        for (Map<String, Object> s : api.rows("student")) {
            if (!Json.text(s.get("schno")).equals(Json.text(role.get("schno")))
                    || !Json.text(s.get("classid")).equals(classid)) continue;
            Map<String, Object> row = Api.map("stdname", s.get("stdname"), "std_idno", s.get("idno"));
            for (Map<String, Object> sign : api.rows("sign")) {
                if (Json.text(sign.get("std_idno")).equals(Json.text(s.get("idno")))
                        && Json.text(sign.get("sign_date")).equals(Api.str(para.get("sign_date")))) row.putAll(sign);
            }
            if (row.containsKey("sign_date")) signed++;
            out.add(row);
        }
        return Api.json(200, Api.ok(out, Api.map("std_num", (long) out.size(), "sign_num", signed, "unsign_num", out.size() - signed)));
    }

    /** The Q&amp;A items are the setting rows of method getQA, a school's own: insertQA adds one, getQA and getTopQA list them. */
    private static Api.Reply qa(Api api, Api.Req r, Api.Token t) {
        String method = Api.str(r.para.get("method"));
        Object schno = t == null ? "" : api.role(t).get("schno");
        if (method.equals("insertQA")) {
            Map<String, Object> row = api.insert("suggest_setting", r.para);
            row.put("method", "getQA");
            row.put("schno", schno);
            return Api.json(200, Api.value(1, row.get("id")));
        }
        if (!method.equals("getQA") && !method.equals("getTopQA")) return null;
        return Api.json(200, Api.ok(api.select("suggest_setting", Api.map("method", "getQA", "schno", schno)), null));
    }

    /** A new suggestion: its row, and its content as the first message of its conversation (getMsg, suggest_list_id). */
    private static Api.Reply newSuggest(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> row = api.insert("suggest", para);
        row.remove("method");
        row.put("date", now("yyyyMMdd"));
        row.put("status", "1");
        row.put("follow", "0");
        row.put("suggest_type_id", "");
        row.put("uuid", UUID.randomUUID().toString());
        for (Map<String, Object> s : api.rows("student")) {
            if (Json.text(s.get("stdid")).equals(Api.str(para.get("stdid")))) {
                row.put("stdname", s.get("stdname"));
                row.put("classname", s.get("classname"));
            }
        }
        Map<String, Object> account = t == null ? null : api.account(t.account);
        Map<String, Object> msg = api.insert("suggest", Api.map("suggest_list_id", row.get("id"), "send_idno", para.get("creator_idno"),
                "send_name", account == null ? "" : account.get("user_name"), "send_role", "par", "parlibno", para.get("parlibno"),
                "stdname", row.get("stdname"), "content", para.get("content"), "content_type", "0", "read", ""));
        msg.put("method", "getMsg");
        msg.put("date", now("yyyyMMddHHmmss"));
        return Api.json(200, Api.value(1, row.get("id")));
    }

    /** Per school of the caller: its suggestions, the open ones, and the open ones past their type's time (minutes). */
    private static List<Object> stats(Api api, Api.Token t) {
        String schno = t == null ? "" : Json.text(api.role(t).get("schno"));
        long total = 0;
        long open = 0;
        long overdue = 0;
        String now = now("yyyyMMddHHmm");
        for (Map<String, Object> row : api.rows("suggest")) {
            if (row.containsKey("method") || !schno.equals(Json.text(row.get("schno")))) continue;
            total++;
            if (!"1".equals(Json.text(row.get("status")))) continue;
            open++;
            for (Map<String, Object> type : api.rows("suggest_type")) {
                if (!Json.text(type.get("id")).equals(Json.text(row.get("suggest_type_id")).split(",")[0])) continue;
                java.time.LocalDateTime due = java.time.LocalDateTime.parse((Json.text(row.get("date")) + "000000").substring(0, 12),
                        java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm")).plusMinutes(Long.parseLong("0" + Json.text(type.get("overtime"))));
                if (due.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmm")).compareTo(now) < 0) overdue++;
            }
        }
        Object name = "";
        for (Map<String, Object> school : api.rows("school")) {
            if (schno.equals(Json.text(school.get("schno")))) name = school.get("sname");
        }
        return List.of(Api.map("name", name, "total", total, "open", open, "overdue", overdue));
    }

    /** The suggestion's title or one of its messages holds the keyword. */
    private static boolean said(Api api, Map<String, Object> suggestion, String keyword) {
        if (Json.text(suggestion.get("title")).contains(keyword)) return true;
        for (Map<String, Object> msg : api.rows("suggest")) {
            if ("getMsg".equals(msg.get("method")) && Json.text(suggestion.get("id")).equals(Json.text(msg.get("suggest_list_id")))
                    && Json.text(msg.get("content")).contains(keyword)) return true;
        }
        return false;
    }

    /** A suggestion's messages: type "1" those after the id, type "0" those before it, else all. */
    private static List<Object> messages(Api api, Map<String, Object> para) {
        String type = Api.str(para.get("type"));
        long id = Api.present(para.get("id")) ? Long.parseLong(Api.str(para.get("id"))) : 0;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("suggest")) {
            if (!"getMsg".equals(row.get("method"))) continue;
            if (!Api.str(para.get("suggest_list_id")).equals(Json.text(row.get("suggest_list_id")))) continue;
            long n = Long.parseLong(Json.text(row.get("id")));
            if (type.equals("1") && n <= id || type.equals("0") && n >= id) continue;
            out.add(row);
        }
        return out;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
    /** A case's forms, each waiting (sign_wait) for the caller when its flow's open step is his, its status (rec_status) following its flow; the case waits when one of its forms does. */
    @SuppressWarnings("unchecked")
    private static Api.Reply formList(Api api, Map<String, Object> para, Api.Token t) {
        String me = Api.str(api.account(t.account).get("name"));
        List<Object> out = new ArrayList<>();
        for (Object o : api.select("web-counseling/cslmain", para)) {
            Map<String, Object> row = new java.util.LinkedHashMap<>((Map<String, Object>) o);
            List<Object> forms = new ArrayList<>();
            boolean any = false;
            for (Object f : row.get("sublist") instanceof List ? (List<?>) row.get("sublist") : List.of()) {
                Map<String, Object> form = new java.util.LinkedHashMap<>((Map<String, Object>) f);
                Map<String, Object> step = openStep(api, form.get("form_sub_uuid"));
                form.put("sign_wait", step != null && me.equals(Api.str(step.get("sign_teaname"))));
                String signs = signs(api, form.get("form_sub_uuid"));
                if (signs != null) form.putAll(signs.contains("0") ? Api.map("rec_status", "4", "rec_status_desc", "已退回")
                        : signs.contains("-") ? Api.map("rec_status", "2", "rec_status_desc", "待簽核") : Api.map("rec_status", "3", "rec_status_desc", "已簽核"));
                any |= (Boolean) form.get("sign_wait");
                forms.add(form);
            }
            row.put("sublist", forms);
            row.put("sign_wait", any);
            out.add(row);
        }
        return Api.json(200, Api.ok(out, null));
    }

    /** A counseling form's steps' sign_status in order ("-" for an open one), none without a sign flow. */
    private static String signs(Api api, Object form) {
        for (Map<String, Object> f : api.rows("web-counseling/cslform")) {
            if (!Api.str(form).equals(Api.str(f.get("cslUuid"))) || !(f.get("sign_flow") instanceof List)) continue;
            StringBuilder out = new StringBuilder();
            for (Object s : (List<?>) f.get("sign_flow")) {
                String status = Api.str(((Map<?, ?>) s).get("sign_status"));
                out.append(status.isEmpty() ? "-" : status);
            }
            return out.toString();
        }
        return null;
    }

    /** The first unsigned step of a counseling form's sign flow (cslform by its cslUuid); none once a step returned it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> openStep(Api api, Object form) {
        for (Map<String, Object> f : api.rows("web-counseling/cslform")) {
            if (!Api.str(form).equals(Api.str(f.get("cslUuid"))) || !(f.get("sign_flow") instanceof List)) continue;
            for (Object s : (List<?>) f.get("sign_flow")) {
                String status = Api.str(((Map<?, ?>) s).get("sign_status"));
                if (status.equals("0")) return null;
                if (status.isEmpty()) return (Map<String, Object>) s;
            }
        }
        return null;
    }
}
