// Stand-in for the school's web API: the guard part's rules (門禁/訪客管理 web-guard).
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * web-guard/service/oauth_data/<resource>/<op>: the people the gate knows (manage: frequent visitors,
 * volunteers, outside teachers, by type; their groups in manage/group), their cards (card), and the
 * gate's log (guard: passes, visits and parcels, each with its classify). A scanned card is looked up
 * from its number; a pass opens or closes the holder's entry of the day; the group counts are counted.
 */
final class GuardRules implements Rules {
    private static final String BASE = "web-guard/service/oauth_data/";
    private static final Map<String, Object> CLASSIFY = Api.map("00", "訪客", "01", "常客", "02", "外聘", "03", "志工", "07", "包裹");
    private static final Map<String, Object> BY_TYPE = Api.map("sol", "01", "req", "02", "vol", "03", "visitor", "00");

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        // the visit application's own number (getMobile): the caller's account phone; the generic
        // app_register rules are the parents' self-registration, which refuse a call with no phone
        if (r.path.endsWith("app_register/select") && "getMobile".equals(Api.str(r.para.get("method"))) && t != null) {
            Map<String, Object> acc = api.account(t.account);
            return Api.json(200, Api.ok(List.of(Api.map("mobile", acc == null ? "" : Json.text(acc.get("phone")))), null));
        }
        // a visit's entry card: its number, valid from the visit's start for its stay (else to the end of that day)
        if (r.path.endsWith("web-galrebex/res/card/get_card") && t != null) return visitCard(api, Api.str(r.para.get("apply_uuid")));
        if (r.path.endsWith("web-galrebex/res/apply/new_apply") && t != null) return newApply(api, r.para, t);
        // the visitor's self-registration (no sign-in): the school the link names, its term, and its departments and staff
        if (r.path.contains("web-guard/rest/service/get") && List.of("getSem", "getSchoolData", "getDeptAndTea").contains(Api.last(r.path))) {
            return rest(api, Api.last(r.path), Api.str(r.para.get("schno")));
        }
        if (r.path.endsWith("web-galrebex/res/apply/get_school_list") && t != null) return list(List.of(schools(api, t)), null);
        if (r.path.endsWith("web-galrebex/res/apply/get_teacher_list") && t != null) return list(List.of(teachers(api, Api.str(r.para.get("schno")))), null);
        // an early warning read (校安預警 確認已讀): the reader entry its uuid names gets its read time
        if (r.path.endsWith("care_alert902/u/api1") && t != null) return alertRead(api, Api.str(r.para.get("uuid")));
        if (r.path.endsWith("web-galrebex/res/apply/get_list") && "getTodayStatisticList".equals(Api.str(r.para.get("method"))) && t != null) {
            return todayVisits(api, api.role(t));
        }
        if (r.path.endsWith("web-galrebex/res/apply/set_apply") && "setResign".equals(Api.str(r.para.get("method")))) r.para.put("status", "3");
        if (r.path.endsWith("web-galrebex/res/setting/save_gate_setting") && t != null) return saveGateSetting(api, r.para.get("listDatas"));
        int at = r.path.indexOf(BASE);
        if (at < 0 || t == null) return null;
        String[] s = r.path.substring(at + BASE.length()).split("/");
        if (s.length != 2) return null;
        String method = Api.str(r.para.get("method"));
        switch (s[0] + "/" + s[1]) {
            case "card/select":
                return method.equals("getCardList") ? list(rows(api, "card", "idno", Api.str(r.para.get("idno"))), null) : card(api, r.para, api.role(t));
            case "reason/select":
                // the visit reasons the caller's school offers
                return list(api.select("web-guard/reason", Api.map("schno", api.role(t).get("schno"))), null);
            case "guard/update":
                return method.isEmpty() ? pass(api, r.para, api.role(t)) : null;
            case "guard/select":
                if (method.equals("getVisitor")) {
                    // a visitor known at the caller's school by the phone or ID number typed: the newest of their visits
                    String keyword = Api.str(r.para.get("keyword"));
                    List<Map<String, Object>> found = new ArrayList<>();
                    for (Map<String, Object> row : api.rows("guard")) {
                        if (!keyword.isEmpty() && Api.str(api.role(t).get("schno")).equals(Json.text(row.get("schno"))) && (keyword.equals(Json.text(row.get("phone"))) || keyword.equals(Json.text(row.get("idno"))))) found.add(0, row);
                    }
                    return list(found, null);
                }
                return method.isEmpty() || method.equals("searchGuardList") ? search(api, r.para, api.role(t)) : null;
            case "guard/insert": {
                Map<String, Object> row = api.insert("guard", r.para);
                row.put("come_time", now());
                row.put("schno", api.role(t).get("schno"));
                row.put("classify_name", Json.text(CLASSIFY.get(Json.text(row.get("classify")))));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "manage/select":
                if (method.isEmpty()) return groups(api, api.role(t));
                if (method.equals("getManageList")) return list(api.select("manage", Api.map("type", Api.str(r.para.get("type")), "schno", api.role(t).get("schno"))), null);
                return null;
            case "manage/insert":
                if (method.equals("insertSol")) return addPerson(api, r.para, api.role(t));
                if (method.equals("getRfidStatus")) return rfidStatus(api, r.para);
                if (method.equals("insertRfid")) return bind(api, r.para);
                return null;
            case "manage/delete":
                if (method.equals("deleteRfid")) {
                    List<String> ids = new ArrayList<>(List.of(Api.str(r.para.get("ids")).split(",")));
                    ids.add(Api.str(r.para.get("id")));
                    long before = api.rows("card").size();
                    api.rows("card").removeIf(c -> ids.contains(Json.text(c.get("id"))));
                    return Api.json(200, Api.value(before - api.rows("card").size(), 0L));
                }
                if (method.equals("deleteSol")) {
                    String solbasid = Api.str(r.para.get("solbasid"));
                    api.rows("card").removeIf(c -> solbasid.equals(Json.text(c.get("solbasid"))));
                    return Api.json(200, Api.value(api.delete("manage", Api.map("solbasid", solbasid)), 0L));
                }
                return null;
            case "manage/update": {
                Map<String, Object> person = one(api, "manage", "solbasid", Api.str(r.para.get("solbasid")));
                if (person == null) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "查無此人員")));
                if (method.equals("updateSol")) {
                    person.put("limit_sdate", r.para.get("sdate"));
                    person.put("limit_edate", r.para.get("edate"));
                } else if (method.equals("updateSolHeadshot")) {
                    person.put("picture", r.para.get("picture"));
                } else {
                    return null;
                }
                return Api.json(200, Api.value(1, person.get("id")));
            }
            default:
                return null;
        }
    }

    private static Api.Reply visitCard(Api api, String uuid) {
        Map<String, Object> visit = one(api, "apply", "uuid", uuid);
        if (visit == null) return list(new ArrayList<>(), null);
        String start = (Json.text(visit.get("start_time")) + "00000000000000").substring(0, 14);
        String end = start.substring(0, 8) + "235959";
        try {
            long stay = Long.parseLong(Json.text(visit.get("stay_time")));
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            end = f.format(new Date(f.parse(start).getTime() + stay * 60000));
        } catch (NumberFormatException | java.text.ParseException e) {
            // no stay given: the card holds for the day of the visit
        }
        String number = Api.present(visit.get("card_number")) ? Json.text(visit.get("card_number")) : "GATE-" + uuid;
        return list(List.of(Api.map("apply_uuid", uuid, "card_number", number, "start_time", start, "end_time", end)), null);
    }

    @SuppressWarnings("unchecked")
    private static Api.Reply alertRead(Api api, String uuid) {
        for (Map<String, Object> alert : api.rows("care_alert003_01/table1")) {
            Object peos = alert.get("careNotifyPeos");
            for (Object o : peos instanceof List ? (List<Object>) peos : List.of()) {
                if (uuid.isEmpty() || !uuid.equals(Json.text(((Map<String, Object>) o).get("uuid")))) continue;
                ((Map<String, Object>) o).put("readTime", now());
                return Api.json(200, List.of(Api.map("result", "success")));
            }
        }
        return Api.json(200, List.of(Api.map("result", "fail")));
    }

    /** 全校訪客: the visits to the caller's school that start today, with how many of each person type (extra, by type key). */
    private static Api.Reply todayVisits(Api api, Map<String, Object> role) {
        Map<String, String> keys = Map.of("訪客", "visitor", "家長", "par", "課後照顧", "daycare", "施工", "work", "會議", "meeting", "授課", "lesson");
        List<Object> out = new ArrayList<>();
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Map<String, Object> visit : api.rows("apply")) {
            boolean ours = Api.present(visit.get("schno")) ? Json.text(visit.get("schno")).equals(Api.str(role.get("schno")))
                    : Json.text(visit.get("sch_name")).equals(Api.str(role.get("schname")));
            if (!ours || !Json.text(visit.get("start_time")).startsWith(now().substring(0, 8))) continue;
            out.add(visit);
            String type = keys.getOrDefault(Json.text(visit.get("person_type")), Json.text(visit.get("person_type")).toLowerCase());
            counts.put(type, String.valueOf(Long.parseLong(Api.str(counts.getOrDefault(type, "0"))) + 1));
        }
        return list(out, counts);
    }

    /**
     * A visit application as the server makes it: pending (status "0") with its own uuid, the applicant's
     * ID number and school, and the host's name as the school's teacher list shows it.
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply newApply(Api api, Map<String, Object> p, Api.Token t) {
        Map<String, Object> row = new LinkedHashMap<>(p);
        row.remove("method");
        Map<String, Object> acc = api.account(t.account);
        Map<String, Object> role = api.role(t);
        row.put("idno", acc == null ? "" : Json.text(acc.get("identity")));
        row.put("person_sch_name", role == null ? "" : Json.text(role.get("schname")));
        String host = Api.str(p.get("visitor_name"));
        Object depts = ((Map<String, Object>) teachers(api, Api.str(p.get("schno"))).get("dept_tea_map")).get(Api.str(p.get("dept_id")));
        for (Object tea : depts instanceof List ? (List<Object>) depts : List.of()) {
            Map<String, Object> m = (Map<String, Object>) tea;
            if (Api.str(p.get("visitor_id")).equals(Json.text(m.get("teaid"))) && Api.present(m.get("display_teaname"))) host = Json.text(m.get("display_teaname"));
        }
        row.put("visitor_display_name", host);
        row.put("status", "0");
        row.put("uuid", java.util.UUID.randomUUID().toString());
        row.put("con_time", now());
        Map<String, Object> made = api.insert("apply", row);
        return Api.json(200, Api.value(1, made.get("id")));
    }

    /** The schools a visit may go to, by town (school and city rows), and those the caller has applied to visit (recentVisitSchools). */
    private static Map<String, Object> schools(Api api, Api.Token t) {
        List<Object> cities = new ArrayList<>();
        Map<String, Object> byCity = new LinkedHashMap<>();
        List<Object> recent = new ArrayList<>();
        Map<String, Object> acc = api.account(t.account);
        String idno = acc == null ? "" : Json.text(acc.get("identity"));
        for (Map<String, Object> c : api.rows("city")) {
            String id = Json.text(c.get("city_id"));
            List<Object> here = new ArrayList<>();
            for (Map<String, Object> school : rows(api, "school", "im_city_id", id)) {
                String name = Api.present(school.get("sname")) ? Json.text(school.get("sname")) : Json.text(school.get("name"));
                Map<String, Object> row = Api.map("schno", school.get("schno"), "name", name, "city_id", id);
                here.add(row);
                for (Map<String, Object> visit : rows(api, "apply", "idno", idno)) {
                    boolean there = Api.present(visit.get("schno")) ? Json.text(visit.get("schno")).equals(Json.text(school.get("schno")))
                            : List.of(name, Json.text(school.get("name"))).contains(Json.text(visit.get("sch_name")));
                    if (there && !idno.isEmpty() && !recent.contains(row)) recent.add(row);
                }
            }
            if (here.isEmpty()) continue;
            cities.add(Api.map("city_id", id, "city", c.get("city")));
            byCity.put(id, here);
        }
        return Api.map("city_list", cities, "city_school_map", byCity, "recentVisitSchools", recent);
    }

    /** getSem, getSchoolData, getDeptAndTea of the school (school, dept_list and staff rows). */
    @SuppressWarnings("unchecked")
    private static Api.Reply rest(Api api, String verb, String schno) {
        Map<String, Object> school = one(api, "school", "schno", schno);
        if (school == null) return list(new ArrayList<>(), null);
        if (verb.equals("getSem")) return list(List.of(Api.map("schno", schno, "seyear", school.get("seyear"), "sesem", school.get("sesem"))), null);
        if (verb.equals("getSchoolData")) return list(List.of(Api.map("schno", schno, "sname", Api.present(school.get("sname")) ? school.get("sname") : school.get("name"))), null);
        Map<String, Object> all = teachers(api, schno);
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) all.get("dept_list")) {
            Map<String, Object> dept = new LinkedHashMap<>((Map<String, Object>) o);
            List<Object> teas = new ArrayList<>();
            for (Object tea : (List<Object>) ((Map<String, Object>) all.get("dept_tea_map")).get(Json.text(dept.get("dept_id")))) {
                Map<String, Object> m = (Map<String, Object>) tea;
                teas.add(Api.map("teaid", m.get("teaid"), "teaname", m.get("teaname"), "custom_pos_name", m.get("posname")));
            }
            dept.put("schno", schno);
            dept.put("tea_list", teas);
            out.add(dept);
        }
        return list(out, null);
    }

    /** The school's departments (dept_list) and, by department, its staff (staff rows), the hosts a visit may name. */
    private static Map<String, Object> teachers(Api api, String schno) {
        List<Object> depts = new ArrayList<>();
        Map<String, Object> byDept = new LinkedHashMap<>();
        for (Map<String, Object> d : rows(api, "dept_list", "schno", schno)) {
            String id = Json.text(d.get("dept_id"));
            depts.add(Api.map("dept_id", id, "dept_name", d.get("dept_name")));
            List<Object> staff = new ArrayList<>();
            for (Map<String, Object> s : rows(api, "staff", "schno", schno)) {
                if (!id.equals(Json.text(s.get("deptid")))) continue;
                staff.add(Api.map("teaid", s.get("teaid"), "teaname", s.get("name"), "display_teaname", s.get("name"), "posid", s.get("posid"), "posname", s.get("posname")));
            }
            byDept.put(id, staff);
        }
        return Api.map("schno", schno, "dept_list", depts, "dept_tea_map", byDept);
    }

    /**
     * The gate's settings (one row, read whole by get_gate_setting): each listDatas entry names its section;
     * a list section's entry with a uuid changes that item (status "0" takes it off), without one adds an item;
     * marqueeText and parkingPermit are set; a carousel photo is known by its upload token.
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply saveGateSetting(Api api, Object listDatas) {
        if (api.rows("setting/gate_setting").isEmpty()) api.insert("setting/gate_setting", Api.map());
        Map<String, Object> setting = api.rows("setting/gate_setting").get(0);
        long n = 0;
        for (Object o : listDatas instanceof List ? (List<Object>) listDatas : List.of()) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
            String name = Api.str(item.remove("name"));
            if (name.isEmpty()) continue;
            if (item.containsKey("token")) item.put("uploadAuthUuid", item.remove("token"));
            if (item.containsKey("permit")) item.put("permit", "1".equals(Api.str(item.get("permit"))) || Boolean.TRUE.equals(item.get("permit")));
            if (name.equals("marqueeText") || name.equals("parkingPermit")) {
                Map<String, Object> section = setting.get(name) instanceof Map ? (Map<String, Object>) setting.get(name) : new LinkedHashMap<>();
                section.putAll(item);
                section.putIfAbsent("uuid", java.util.UUID.randomUUID().toString());
                setting.put(name, section);
                n++;
                continue;
            }
            List<Object> items = setting.get(name) instanceof List ? new ArrayList<>((List<Object>) setting.get(name)) : new ArrayList<>();
            String uuid = Api.str(item.get("uuid"));
            Map<String, Object> found = null;
            for (Object e : items) {
                if (!uuid.isEmpty() && e instanceof Map && uuid.equals(Json.text(((Map<?, ?>) e).get("uuid")))) found = (Map<String, Object>) e;
            }
            if (found != null && "0".equals(Api.str(item.get("status")))) items.remove(found);
            else if (found != null) found.putAll(item);
            else {
                item.put("uuid", uuid.isEmpty() ? java.util.UUID.randomUUID().toString() : uuid);
                item.put("con_time", now());
                items.add(item);
            }
            setting.put(name, items);
            n++;
        }
        return Api.json(200, Api.value(n, setting.get("id")));
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private static Api.Reply list(List<?> rows, Map<String, Object> extra) {
        @SuppressWarnings("unchecked")
        List<Object> out = (List<Object>) rows;
        return Api.json(200, Api.ok(out, extra));
    }

    private static List<Map<String, Object>> rows(Api api, String res, String field, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows(res)) {
            if (value.equals(Json.text(row.get(field)))) out.add(row);
        }
        return out;
    }

    private static Map<String, Object> one(Api api, String res, String field, String value) {
        List<Map<String, Object>> found = rows(api, res, field, value);
        return value.isEmpty() || found.isEmpty() ? null : found.get(0);
    }

    /** The groups of the caller's school's people with how many each holds now. */
    private static Api.Reply groups(Api api, Map<String, Object> role) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : api.rows("manage/group")) {
            String type = Json.text(g.get("type"));
            out.add(Api.map("name", g.get("name"), "type", type, "count", String.valueOf(api.select("manage", Api.map("type", type, "schno", role.get("schno"))).size())));
        }
        return list(out, null);
    }

    /**
     * A scanned card: its holder (a person of the caller's school's gate list, or a visitor of today still in), status
     * "60" with the pass the holder's type logs (and parcels waiting for the holder), else status "-1".
     */
    private static Api.Reply card(Api api, Map<String, Object> p, Map<String, Object> role) {
        String schno = Api.str(role.get("schno"));
        String rfid = Api.str(p.get("rfid_key16"));
        Map<String, Object> holder = null;
        String classify = "";
        Map<String, Object> card = one(api, "card", "rfid_key16", rfid);
        if (card != null) {
            Map<String, Object> person = one(api, "manage", "solbasid", Json.text(card.get("solbasid")));
            if (person == null) person = one(api, "manage", "idno", Json.text(card.get("idno")));
            if (person != null && schno.equals(Json.text(person.get("schno")))) {
                String type = Json.text(person.get("type"));
                holder = Api.map("name", person.get("teaname"), "idno", person.get("idno"), "phone", person.get("phone"),
                        "position", type, "edate", person.get("limit_edate"), "picture", person.get("picture"),
                        "picture_path", person.get("picture"), "rfid_key16", rfid, "solbasid", person.get("solbasid"));
                classify = Json.text(BY_TYPE.get(type));
            }
        }
        String today = now().substring(0, 8);
        for (Map<String, Object> visit : rows(api, "guard", "rfid_key16", rfid)) {
            if (holder != null || !"00".equals(Json.text(visit.get("classify"))) || !schno.equals(Json.text(visit.get("schno")))) continue;
            if (Json.text(visit.get("come_time")).startsWith(today) && !Api.present(visit.get("leave_time"))) {
                holder = Api.map("name", visit.get("name"), "idno", visit.get("idno"), "phone", visit.get("phone"),
                        "position", "visitor", "rfid_key16", rfid);
                classify = "00";
            }
        }
        if (holder == null) {
            return list(new ArrayList<>(), Api.map("status", "-1", "msg", "查無此卡，是否登記為訪客？", "owner_data", Api.map("rfid_key16", rfid)));
        }
        List<Object> settings = new ArrayList<>();
        settings.add(Api.map("classify", classify));
        List<Object> parcels = new ArrayList<>();
        // the caller's school's open parcels addressed to the holder, by an ID number that is given
        for (Map<String, Object> parcel : rows(api, "guard", "classify", "07")) {
            if (Api.present(holder.get("idno")) && Json.text(parcel.get("interview_idno")).equals(Json.text(holder.get("idno")))
                    && schno.equals(Json.text(parcel.get("schno"))) && !Api.present(parcel.get("leave_time"))) parcels.add(parcel);
        }
        if (!parcels.isEmpty()) settings.add(Api.map("classify", "07"));
        return list(List.of(holder), Api.map("status", "60", "settings", settings, "pkg_data", parcels));
    }

    /** A pass: the holder's open entry of today is closed, else a new entry is opened; parcels named are handed over. */
    private static Api.Reply pass(Api api, Map<String, Object> p, Map<String, Object> role) {
        String classify = Api.str(p.get("classify"));
        String time = now();
        if (classify.equals("07")) {
            List<String> ids = List.of(Api.str(p.get("pkg_ids")).split(","));
            int n = 0;
            for (Map<String, Object> parcel : rows(api, "guard", "classify", "07")) {
                if (ids.contains(Json.text(parcel.get("id"))) && !Api.present(parcel.get("leave_time"))) {
                    parcel.put("leave_time", time);
                    parcel.put("receiver", p.get("name"));
                    n++;
                }
            }
            return Api.json(200, Api.ok(List.of(Api.map("value", (long) n)), Api.map("owner_data", owner(p, classify), "msg", "")));
        }
        Map<String, Object> open = null;
        for (Map<String, Object> row : rows(api, "guard", "rfid_key16", Api.str(p.get("rfid_key16")))) {
            if (classify.equals(Json.text(row.get("classify"))) && Json.text(row.get("come_time")).startsWith(time.substring(0, 8))
                    && !Api.present(row.get("leave_time"))) open = row;
        }
        String msg;
        if (open != null) {
            open.put("leave_time", time);
            msg = "離校成功";
        } else {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String k : List.of("name", "idno", "phone", "rfid_key16", "solbasid")) row.put(k, p.get(k));
            row.put("classify", classify);
            row.put("classify_name", Json.text(CLASSIFY.get(classify)));
            row.put("key", p.get("idno"));
            row.put("come_time", time);
            row.put("schno", role.get("schno"));
            api.insert("guard", row);
            msg = "入校成功";
        }
        return Api.json(200, Api.ok(List.of(Api.map("value", 1L)), Api.map("owner_data", owner(p, classify), "msg", msg)));
    }

    private static Map<String, Object> owner(Map<String, Object> p, String classify) {
        Map<String, Object> o = new LinkedHashMap<>(p);
        o.remove("method");
        o.put("classify", classify);
        return o;
    }

    /** The caller's school's gate log: the date range on the entry time, the person (key) and the kind (classify) when sent. */
    private static Api.Reply search(Api api, Map<String, Object> p, Map<String, Object> role) {
        String sdate = Api.str(p.get("sdate"));
        String edate = Api.str(p.get("edate"));
        String key = Api.str(p.get("key"));
        String classify = Api.str(p.get("classify"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("guard")) {
            String day = Json.text(row.get("come_time"));
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if (!sdate.isEmpty() && day.compareTo(sdate.substring(0, Math.min(8, sdate.length()))) < 0) continue;
            if (!edate.isEmpty() && day.compareTo(edate.substring(0, Math.min(8, edate.length()))) > 0) continue;
            if (!key.isEmpty() && !key.equals(Json.text(row.get("idno"))) && !key.equals(Json.text(row.get("key")))) continue;
            if (!classify.isEmpty() && !classify.equals(Json.text(row.get("classify")))) continue;
            if (!Api.matches(row, Api.map("schno", role.get("schno")))) continue;
            out.add(row);
        }
        out.sort((a, b) -> Json.text(((Map<?, ?>) b).get("come_time")).compareTo(Json.text(((Map<?, ?>) a).get("come_time"))));
        return list(out, null);
    }

    /** A new person of a group (serv "0" a volunteer, else a frequent visitor), with the card read for them. */
    private static Api.Reply addPerson(Api api, Map<String, Object> p, Map<String, Object> role) {
        long solbasid = 0;
        for (Map<String, Object> m : api.rows("manage")) {
            try {
                solbasid = Math.max(solbasid, Long.parseLong(Json.text(m.get("solbasid"))));
            } catch (NumberFormatException e) {
                // a row without a number does not count
            }
        }
        Map<String, Object> row = new LinkedHashMap<>(p);
        row.put("solbasid", solbasid + 1);
        row.put("type", "0".equals(Api.str(p.get("serv"))) ? "vol" : "sol");
        row.put("teaname", p.get("name"));
        row.put("limit_sdate", p.get("sdate"));
        row.put("limit_edate", p.get("edate"));
        row.put("con_time", now());
        row.put("schno", role.get("schno"));
        Map<String, Object> person = api.insert("manage", row);
        if (Api.present(p.get("rfid_key16"))) {
            api.rows("card").removeIf(c -> Api.str(p.get("rfid_key16")).equals(Json.text(c.get("rfid_key16"))));
            Map<String, Object> card = Api.map("solbasid", solbasid + 1, "idno", p.get("idno"), "rfid_key16", p.get("rfid_key16"), "status", "60");
            // the card's number only when sent (none when 卡號 was left empty)
            if (p.containsKey("rfid_keyout")) card.put("rfid_keyout", p.get("rfid_keyout"));
            api.insert("card", card);
        }
        return Api.json(200, Api.value(1, person.get("id")));
    }

    /** A card already bound to someone asks first (value 0 with the holder's name); a free card may be bound. */
    private static Api.Reply rfidStatus(Api api, Map<String, Object> p) {
        Map<String, Object> card = one(api, "card", "rfid_key16", Api.str(p.get("rfid_key16")));
        if (card == null) return Api.json(200, Api.ok(List.of(Api.map("value", 1L)), null));
        Map<String, Object> holder = one(api, "manage", "solbasid", Json.text(card.get("solbasid")));
        String name = holder == null ? "" : Json.text(holder.get("teaname"));
        return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "此卡已綁定" + name + "，確定改綁給" + Api.str(p.get("name")) + "？")));
    }

    /** Binds a card to a person (taken from whoever held it). */
    private static Api.Reply bind(Api api, Map<String, Object> p) {
        Map<String, Object> person = one(api, "manage", "solbasid", Api.str(p.get("solbasid")));
        if (person == null) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "查無此人員")));
        api.rows("card").removeIf(c -> Api.str(p.get("rfid_key16")).equals(Json.text(c.get("rfid_key16"))));
        Map<String, Object> card = api.insert("card", Api.map("solbasid", person.get("solbasid"), "reqoutid", p.get("reqoutid"),
                "idno", person.get("idno"), "rfid_key16", p.get("rfid_key16"), "rfid_keyout", p.get("rfid_keyout"), "status", "60"));
        return Api.json(200, Api.value(1, card.get("id")));
    }
}
