// Stand-in for the school's web API: the health part's (web-stdhealth) rules where the generic ones fall short.
package schoolserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Health-centre visits: joined with their student when made, read by day window and pupil, counted and summed up per term. */
final class StdhealthRules implements Rules {

    /** A reader's mark on a visit (its type) and the time field the record list reads back. */
    private static final Map<String, String> READ_FIELDS = Map.of("parent_read", "par_readtime",
            "director", "dir_readtime", "principle", "prn_readtime", "teamleader", "tl_readtime", "teacher_read", "tea_readtime",
            "parent_sign", "par_signtime", "teacher_sign", "tea_signtime");

    /** Whom a reply may notify (its flag) and the prefix of the visit's fields that keep that notice and its time. */
    private static final Map<String, String> NOTI_FIELDS = Map.of("parent", "par", "teacher", "tea", "director", "dir", "principle", "prn", "teamleader", "tl");

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (r.path.equals("web-health/service/oauth_data/sshis_app/select")) return screening(api, r.para, t);
        if (r.path.startsWith("b/love-clinic/") && r.path.endsWith("/list/r/std_clinic_count")) return Api.json(200, clinicCounts(api, r.para));
        if (r.path.startsWith("b/love-clinic/") && r.path.endsWith("/clinicList/r/scan_qrcode")) return scanClinic(api, r.para, t);
        if (r.path.startsWith("b/love-clinic/") && r.path.endsWith("/newSubClinic/c/new_sub_clinic")) return Api.json(200, List.of(Api.map("value", sendToClinic(api, r.para))));
        if (r.path.startsWith("module/bigdata/") && r.path.contains("/home-ntpc/")) return statPage(api, Api.last(r.path));
        if (r.path.equals("web-app_program/service/oauth_data/qrcode_sso/insert") && "love_clinic_par_qrcode".equals(Api.str(r.para.get("method")))) {
            // the parent's form for the clinic: kept under a uuid of its own, which the QR's link names
            Map<String, Object> row = new LinkedHashMap<>(r.para);
            row.put("uuid", java.util.UUID.randomUUID().toString());
            row.put("account", t == null ? "" : t.account);
            row.put("cre_time", AbsentRules.now());
            row = api.insert("qrcode_sso", row);
            Map<String, Object> reply = Api.value(1, row.get("id"));
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) reply.get("result");
            result.put("extra", Api.map("uuid", row.get("uuid")));
            return Api.json(200, reply);
        }
        if (r.path.matches("web-schsearch/service/oauth_data/staff/(insert|update)") && Api.str(r.para.get("method")).matches("(insert|update)Staff")) {
            // a clinic's staff member keeps the name of its post (staff_posid; none sent on adding: the first post, the one the add dialog shows)
            for (Map<String, Object> pos : api.rows("web-schsearch/staff")) {
                if (!"getClinicStaffPosname".equals(Api.str(pos.get("method")))) continue;
                if (r.path.endsWith("insert") && Api.str(r.para.get("staff_posid")).isEmpty()) r.para.put("staff_posid", pos.get("k"));
                if (Api.str(pos.get("k")).equals(Api.str(r.para.get("staff_posid")))) r.para.put("staff_posname", pos.get("v"));
            }
            if (!r.para.containsKey("uuid")) r.para.put("uuid", java.util.UUID.randomUUID().toString());
            return api.generic(r, t);
        }
        if (!r.path.startsWith("web-stdhealth/service/oauth_data/health_acc/")) return null;
        String op = Api.last(r.path);
        String method = Api.str(r.para.get("method"));
        if (op.equals("insert")) return Api.json(200, Api.value(1, register(api, r.para, t).get("id")));
        if (op.equals("select") && method.equals("getNotiPosname")) return notiPosnames(api, t == null ? "" : Api.str(api.role(t).get("schno")));
        if (op.equals("select") && method.equals("getAppList")) return appList(api, r.para, t == null ? "" : Api.str(api.role(t).get("schno")));
        if (op.equals("select") && method.equals("getStatistic")) return Api.json(200, Api.ok(statistic(api, r.para, t == null ? "" : Api.str(api.role(t).get("schno"))), null));
        if (op.equals("update") && method.equals("read") && READ_FIELDS.containsKey(Api.str(r.para.get("type")))) {
            // a read or a sign stores its time; the visit's other fields (its student's idno) stay as they are
            long n = 0;
            String at = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
            for (Map<String, Object> v : api.rows("health_acc")) {
                if (!Api.str(v.get("id")).equals(Api.str(r.para.get("id")))) continue;
                v.put(READ_FIELDS.get(Api.str(r.para.get("type"))), at);
                n++;
            }
            return Api.json(200, Api.value(n, 0L));
        }
        if (op.equals("update") && method.isEmpty() && NOTI_FIELDS.keySet().stream().anyMatch(k -> "1".equals(Api.str(r.para.get(k))))) {
            Api.Reply reply = api.generic(r, t);
            notify(api, r.para);
            return reply;
        }
        if (op.equals("select") && method.equals("getHealthAcc")) return Api.json(200, Api.ok(List.of(summary(api, Api.str(r.para.get("pid")))), null));
        return null;
    }

    /**
     * A reply sent to the parents (平安箱), the pupil's tutor, the director, the principal or the team leader (each flag
     * sent as 1): each of them gets the health centre's message, and the visit that notice and its sending time.
     */
    private static void notify(Api api, Map<String, Object> visit) {
        String stdid = Api.present(visit.get("stdid")) ? Api.str(visit.get("stdid")) : Api.str(visit.get("pid"));
        Map<String, Object> std = AbsentRules.student(api, stdid);
        String now = AbsentRules.now();
        String text = Api.str(visit.get("stdname")) + "到健康中心";
        for (Map.Entry<String, String> who : NOTI_FIELDS.entrySet()) {
            if (!"1".equals(Api.str(visit.get(who.getKey())))) continue;
            for (Map<String, Object> v : api.rows("health_acc")) {
                if (!Api.str(v.get("id")).equals(Api.str(visit.get("id")))) continue;
                v.put(who.getValue() + "_noti", "1");
                v.put(who.getValue() + "_notitime", now);
            }
            for (Map<String, Object> acc : api.rows("account")) {
                for (Object o : acc.get("roles") instanceof List ? (List<?>) acc.get("roles") : List.of()) {
                    Map<?, ?> role = (Map<?, ?>) o;
                    if (!notified(api, who.getKey(), role, std)) continue;
                    api.insert("appmessage", Api.map("recipient", acc.get("identity"), "revrole", role.get("role"), "vle_owen", "stdhealth",
                            "title", "健康中心通知", "sms_title", "健康中心通知", "body", text, "sms_cont", text, "is_read", "0",
                            "sms_schsnd", now, "send_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()), "rawdata", "{\"module\":\"stdhealth\",\"action\":\"detail\",\"stdid\":" + Long.parseLong(stdid) + ",\"actionname\":\"查看\"}"));
                }
            }
        }
    }

    /** Whether this role is the one a notice names: the pupil's parent, its class's tutor, or the school's principal, director or team leader (by the titles of health_noti_pos). */
    private static boolean notified(Api api, String who, Map<?, ?> role, Map<String, Object> std) {
        if (who.equals("parent")) return "par".equals(Api.str(role.get("role"))) && Api.str(std.get("stdid")).equals(Api.str(role.get("stdid")));
        if (!"sch".equals(Api.str(role.get("role"))) || !Api.str(std.get("schno")).equals(Api.str(role.get("schno")))) return false;
        if (who.equals("principle")) return "校長".equals(Api.str(role.get("posname")));
        if (who.equals("teacher")) {
            for (Map<String, Object> c : api.rows("bascls")) {
                if (Api.str(c.get("schno")).equals(Api.str(std.get("schno"))) && Api.str(c.get("classid")).equals(Api.str(std.get("classid")))
                        && Api.present(c.get("teaid")) && Api.str(c.get("teaid")).equals(Api.str(role.get("teaid")))) return true;
            }
            return false;
        }
        for (Map<String, Object> p : api.rows("health_noti_pos")) {
            if (Api.str(p.get("schno")).equals(Api.str(role.get("schno"))) && (who.equals("director") ? "1" : "0").equals(Api.str(p.get("sort")))
                    && Api.str(p.get("pos_name")).equals(Api.str(role.get("posname")))) return true;
        }
        return false;
    }

    /**
     * The screening records (sshis rows, one a pupil and term): a pupil's growth and sight (getWHAndSight) or
     * checks (getSshis), the latest first; without a method, a class's pupils (grade yno, class number classid)
     * with the unusual states of their latest record.
     */
    private static Api.Reply screening(Api api, Map<String, Object> para, Api.Token t) {
        String method = Api.str(para.get("method"));
        List<Map<String, Object>> rows = new ArrayList<>(api.rows("sshis"));
        rows.sort((a, b) -> (Api.str(b.get("gradeid")) + Api.str(b.get("sem"))).compareTo(Api.str(a.get("gradeid")) + Api.str(a.get("sem"))));
        List<Object> out = new ArrayList<>();
        if (method.equals("getWHAndSight") || method.equals("getSshis")) {
            String key = method.equals("getSshis") ? "sshis_data" : "wh";
            for (Map<String, Object> row : rows) {
                if (Api.str(para.get("pid")).equals(Api.str(row.get("pid"))) && row.containsKey(key)) out.add(row);
            }
            if (method.equals("getSshis")) return Api.json(200, Api.ok(out, null));
            // the growth reference (the median by age) each sex's height and weight are shown against
            Map<String, Object> extra = new LinkedHashMap<>();
            for (Map<String, Object> g : api.rows("growth_reference")) {
                String name = ("1".equals(Api.str(g.get("sexid"))) ? "male_" : "female_") + Api.str(g.get("kind")) + "_map";
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) extra.computeIfAbsent(name, k -> Api.map("pr50", new ArrayList<Object>()));
                @SuppressWarnings("unchecked")
                List<Object> pr50 = (List<Object>) map.get("pr50");
                pr50.add(Api.map("age", g.get("age"), "value", g.get("value")));
            }
            return Api.json(200, Api.ok(out, extra));
        }
        if (method.equals("getStdBodyTest")) {
            // the pupil's fitness tests and swimming levels, one row a term, the latest term first
            Map<String, Object> mine = Api.map("my_test_list", termsOf(api, "bodytest", para.get("stdid")), "my_swim_list", termsOf(api, "swim", para.get("stdid")));
            return Api.json(200, Api.ok(List.of(mine), null));
        }
        if (!method.isEmpty() || !para.containsKey("yno")) return null;
        String schno = t == null ? "" : Api.str(api.role(t).get("schno"));
        for (Map<String, Object> s : api.rows("student")) {
            if (!schno.equals(Api.str(s.get("schno"))) || !Api.str(para.get("yno")).equals(Api.str(s.get("grade")))) continue;
            try {
                if (Integer.parseInt(Api.str(s.get("classcode"))) != Integer.parseInt(Api.str(para.get("classid")))) continue;
            } catch (NumberFormatException e) {
                continue;
            }
            Map<String, Object> unusual = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                if (!Api.str(s.get("pid")).equals(Api.str(row.get("pid")))) continue;
                if (row.get("wh") instanceof Map) unusual.put("bmi_state", Api.str(((Map<?, ?>) row.get("wh")).get("bmi_id")));
                break;
            }
            out.add(Api.map("pid", s.get("pid"), "seat", s.get("seatno"), "guy", s.get("stdname"), "sexid", s.get("sex"), "unusual_data", unusual));
        }
        return Api.json(200, Api.ok(out, Api.map("totalcount", String.valueOf(out.size()))));
    }

    /** A pupil's rows of this resource (one a term), the latest term first. */
    private static List<Object> termsOf(Api api, String res, Object stdid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows(res)) {
            if (Api.str(stdid).equals(Api.str(row.get("stdid")))) out.add(row);
        }
        out.sort((a, b) -> (Api.str(b.get("seyear")) + Api.str(b.get("sesem"))).compareTo(Api.str(a.get("seyear")) + Api.str(a.get("sesem"))));
        return new ArrayList<Object>(out);
    }

    /** A new visit, joined with the student's name, grade, class and seat; it waits for the nurse (status 0). */
    private static Map<String, Object> register(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> std = AbsentRules.student(api, "pid", para.get("pid"));
        Map<String, Object> row = new LinkedHashMap<>(para);
        row.remove("method");
        row.put("schno", std.get("schno"));
        row.put("stdid", std.get("stdid"));
        row.put("idno", std.get("idno"));
        row.put("stdname", std.get("stdname"));
        row.put("stdyear", std.get("grade"));
        row.put("stdclassno", std.get("classcode"));
        row.put("stdno", std.get("seatno"));
        row.put("classname", std.get("classname"));
        row.put("reg_dates", AbsentRules.now());
        if (!Api.present(row.get("dates"))) row.put("dates", AbsentRules.now());
        if (!Api.present(row.get("status"))) row.put("status", "0");
        if (t != null) {
            row.put("seyear", api.role(t).get("seyear"));
            row.put("sesem", api.role(t).get("sesem"));
        }
        return api.insert("health_acc", row);
    }

    /** The titles the school's notices name: its team leader's (sort 0), then its director's (sort 1). */
    private static Api.Reply notiPosnames(Api api, String schno) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : api.rows("health_noti_pos")) {
            if (schno.equals(Api.str(p.get("schno")))) out.add(p);
        }
        out.sort((a, b) -> Api.str(a.get("sort")).compareTo(Api.str(b.get("sort"))));
        return Api.json(200, Api.ok(new ArrayList<Object>(out), null));
    }

    /** The visits of the caller's school of the pupils asked (pid, or pids "a,b"), dated within sdate..edate, with how many pupils and visits. */
    private static Api.Reply appList(Api api, Map<String, Object> para, String schno) {
        String from = AbsentRules.digits(para.get("sdate"));
        String to = AbsentRules.digits(para.get("edate"));
        Set<String> pids = new HashSet<>();
        if (Api.present(para.get("pid"))) pids.add(Api.str(para.get("pid")));
        if (para.containsKey("pids")) {
            for (String p : Api.str(para.get("pids")).split(",")) pids.add(p.trim());
            pids.remove("");
            if (pids.isEmpty()) return Api.json(200, Api.ok(List.of(), Api.map("stdcount", 0L, "totalcount", 0L)));
        }
        List<Object> out = new ArrayList<>();
        Set<String> who = new HashSet<>();
        for (Map<String, Object> v : api.rows("health_acc")) {
            String day = AbsentRules.digits(v.get("dates"));
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if (!from.isEmpty() && day.compareTo(from.substring(0, Math.min(8, from.length()))) < 0) continue;
            if (!to.isEmpty() && day.compareTo(to.substring(0, Math.min(8, to.length()))) > 0) continue;
            if (!pids.isEmpty() && !pids.contains(Api.str(v.get("pid")))) continue;
            if (!schno.isEmpty() && Api.present(v.get("schno")) && !schno.equals(Api.str(v.get("schno")))) continue;
            out.add(v);
            who.add(Api.str(v.get("pid")));
        }
        return Api.json(200, Api.ok(out, Api.map("stdcount", (long) who.size(), "totalcount", (long) out.size())));
    }

    /** Each child's recheck notices (clinicUuids), only those not yet finished when state is "undone". */
    private static List<Object> clinicCounts(Api api, Map<String, Object> para) {
        List<Object> out = new ArrayList<>();
        boolean undone = "undone".equals(Api.str(para.get("state")));
        for (String stdid : Api.str(para.get("stdids")).split(",")) {
            if (stdid.trim().isEmpty()) continue;
            List<Object> uuids = new ArrayList<>();
            for (Map<String, Object> c : api.rows("list/std_clinic_list")) {
                if (!stdid.trim().equals(Api.str(c.get("stdid")))) continue;
                if (undone && Api.present(c.get("fin_time"))) continue;
                uuids.add(c.get("uuid"));
            }
            out.add(Api.map("stdid", Long.parseLong(stdid.trim()), "clinicUuids", uuids));
        }
        return out;
    }

    /**
     * A clinic's QR (its sn, the clinic's uuid) scanned by a parent: the clinic and the caller's children's
     * recheck notices not yet finished.
     */
    private static Api.Reply scanClinic(Api api, Map<String, Object> para, Api.Token t) {
        Map<String, Object> sight = null;
        for (Map<String, Object> c : api.rows("web-schsearch/sight")) {
            if (Api.present(c.get("name")) && Api.str(para.get("qrcode")).equals(Api.str(c.get("uuid")))) sight = c;
        }
        if (sight == null || t == null) return Api.json(404, Api.map("message", "查無此診所。"));
        Set<String> children = new HashSet<>();
        for (Object o : api.account(t.account).get("roles") instanceof List ? (List<?>) api.account(t.account).get("roles") : List.of()) {
            if ("par".equals(Api.str(((Map<?, ?>) o).get("role")))) children.add(Api.str(((Map<?, ?>) o).get("stdid")));
        }
        List<Object> notices = new ArrayList<>();
        for (Map<String, Object> c : api.rows("list/std_clinic_list")) {
            if (children.contains(Api.str(c.get("stdid"))) && !Api.present(c.get("fin_time"))) notices.add(c);
        }
        return Api.json(200, List.of(Api.map("portal_sight", Api.map("uuid", sight.get("uuid"), "name", sight.get("name")), "clinic_list", notices)));
    }

    /** The chosen notices go to the chosen clinic: a form of that clinic for each, and the notice names the clinic. */
    private static long sendToClinic(Api api, Map<String, Object> para) {
        Map<?, ?> sight = para.get("portal_sight") instanceof Map ? (Map<?, ?>) para.get("portal_sight") : Map.of();
        long n = 0;
        for (Object o : para.get("clinic_list") instanceof List ? (List<?>) para.get("clinic_list") : List.of()) {
            String uuid = Api.str(((Map<?, ?>) o).get("uuid"));
            for (Map<String, Object> c : api.rows("list/std_clinic_list")) {
                if (!uuid.equals(Api.str(c.get("uuid")))) continue;
                c.put("portal_sight_name", Api.str(sight.get("name")));
                api.insert("newSubClinic/sub_clinic_list", Api.map("uuid", java.util.UUID.randomUUID().toString(), "clinic_uuid", uuid,
                        "sight_uuid", Api.str(sight.get("uuid")), "stdname", c.get("stdname"), "chk_type", c.get("chk_type"),
                        "chk_type_noti_str", c.get("chk_type_noti_str"), "cre_time", AbsentRules.now()));
                n++;
            }
        }
        return n;
    }

    /** The school's statistics page (the web view's): the current term's visits counted per class. */
    private static Api.Reply statPage(Api api, String schno) {
        for (Map<String, Object> school : api.rows("school")) {
            if (!schno.equals(Api.str(school.get("schno")))) continue;
            StringBuilder rows = new StringBuilder();
            for (Object o : statistic(api, Api.map("seyear", school.get("seyear"), "sesem", school.get("sesem")), schno)) {
                rows.append("<tr><td>").append(((Map<?, ?>) o).get("name")).append("</td><td>").append(((Map<?, ?>) o).get("count")).append("</td></tr>");
            }
            return Api.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>健康中心統計</title></head><body><h3>"
                    + school.get("sname") + " " + school.get("seyear") + "-" + school.get("sesem") + " 健康中心就診人次</h3><table>" + rows + "</table></body></html>");
        }
        return Api.json(404, Api.map("status", "fail", "message", "查無此學校"));
    }

    /** The term's visits of the school counted per class. */
    private static List<Object> statistic(Api api, Map<String, Object> para, String schno) {
        Map<String, Long> counts = new java.util.TreeMap<>();
        for (Map<String, Object> v : api.rows("health_acc")) {
            String[] yt = term(v);
            if (!yt[0].equals(Api.str(para.get("seyear"))) || !yt[1].equals(Api.str(para.get("sesem")))) continue;
            Map<String, Object> std = AbsentRules.student(api, "pid", v.get("pid"));
            if (!schno.equals(Api.str(std.get("schno")))) continue;
            counts.merge(Api.str(std.get("classname")), 1L, Long::sum);
        }
        List<Object> out = new ArrayList<>();
        counts.forEach((k, n) -> out.add(Api.map("name", k, "count", n)));
        return out;
    }

    /** The term of a visit: its own, else the one its date falls in (August to January the first). */
    private static String[] term(Map<String, Object> v) {
        if (Api.present(v.get("seyear"))) return new String[]{Api.str(v.get("seyear")), Api.str(v.get("sesem"))};
        String d = AbsentRules.digits(v.get("dates"));
        if (d.length() < 6) return new String[]{"", ""};
        int y = Integer.parseInt(d.substring(0, 4)) - 1911;
        int m = Integer.parseInt(d.substring(4, 6));
        return m >= 8 ? new String[]{String.valueOf(y), "1"} : new String[]{String.valueOf(y - 1), m == 1 ? "1" : "2"};
    }

    /** A pupil's visits: today's count and the visits of each term (with how many had 內科 symptoms, how many 外科), the latest term first. */
    private static Map<String, Object> summary(Api api, String pid) {
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        long todays = 0;
        Map<String, List<Object>> byTerm = new LinkedHashMap<>();
        for (Map<String, Object> v : api.rows("health_acc")) {
            if (!pid.equals(Api.str(v.get("pid")))) continue;
            if (AbsentRules.digits(v.get("dates")).startsWith(today)) todays++;
            byTerm.computeIfAbsent(String.join("/", term(v)), k -> new ArrayList<>()).add(v);
        }
        List<String> terms = new ArrayList<>(byTerm.keySet());
        terms.sort((a, b) -> b.compareTo(a));
        List<Object> acc = new ArrayList<>();
        for (String k : terms) {
            String[] yt = Arrays.copyOf(k.split("/", -1), 2);
            long inner = byTerm.get(k).stream().filter(v -> Api.str(((Map<?, ?>) v).get("hsymptom")).contains("1")).count();
            long outer = byTerm.get(k).stream().filter(v -> Api.str(((Map<?, ?>) v).get("asymptom")).contains("1")).count();
            acc.add(Api.map("seyear", yt[0], "sesem", yt[1], "datalist", byTerm.get(k), "innercount", inner, "outercount", outer));
        }
        return Api.map("pid", pid, "today_count", todays, "acc_list", acc);
    }
}
