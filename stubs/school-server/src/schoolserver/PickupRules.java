// Stand-in for the school's web API: the pickup part's rules (幼兒接送 web-pickup and 幼兒園安防系統 pickup_v2).
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * web-pickup/service/oauth_data/pickup/<op>: one path for places, people, duties, the bus and the day's
 * pickups, told apart by the para's method; each keeps its own rows (pickup/place, pickup/people,
 * pickup/onduty, pickup/schbus, pickup/schbus_time, and pickup for the day's pickups). The day's list is
 * the school's kindergarten children joined with their pickup row of today.
 * web-pickup/res/pickup_v2/<verb>: the kindergarten's QR pickups (pickup_v2/pickup, one row a child and
 * time), whose class and student figures are counted from those rows and the students.
 */
final class PickupRules implements Rules {

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        int at = r.path.indexOf("web-pickup/service/oauth_data/pickup/");
        if (at >= 0 && t != null) return staff(api, r.para, Api.last(r.path), t);
        at = r.path.indexOf("web-pickup/res/pickup_v2/");
        if (at >= 0 && t != null) return kindergarten(api, r.para, Api.last(r.path), t);
        return null;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static List<String> ids(Object o) {
        List<String> out = new ArrayList<>();
        for (String s : Api.str(o).split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        if (o instanceof List) out.addAll(Api.texts(o));
        return out;
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String field, String value) {
        for (Map<String, Object> row : rows) {
            if (value.equals(Json.text(row.get(field)))) return row;
        }
        return null;
    }

    /** Whether the student's class (its school's bascls row of its classid) is a kindergarten one, of grade "0" (StdbasicmgtRules.grade). */
    private static boolean kindergarten(Api api, Map<String, Object> s) {
        for (Map<String, Object> c : api.rows("bascls")) {
            if (Json.text(c.get("schno")).equals(Json.text(s.get("schno"))) && Json.text(c.get("classid")).equals(Json.text(s.get("classid"))) && StdbasicmgtRules.grade(c).equals("0")) return true;
        }
        return false;
    }

    private static Api.Reply list(List<?> rows, Map<String, Object> extra) {
        @SuppressWarnings("unchecked")
        List<Object> out = (List<Object>) rows;
        return Api.json(200, Api.ok(out, extra));
    }

    private static List<Map<String, Object>> students(Api api, Api.Token t) {
        List<Map<String, Object>> out = new ArrayList<>();
        String schno = Api.str(api.role(t).get("schno"));
        for (Map<String, Object> s : api.rows("student")) {
            if (schno.equals(Json.text(s.get("schno")))) out.add(s);
        }
        return out;
    }

    // ---- 幼兒接送 (PickupActivity, its settings and the parent's PickupStdInfo)

    private Api.Reply staff(Api api, Map<String, Object> p, String op, Api.Token t) {
        String method = Api.str(p.get("method"));
        String schno = Api.str(api.role(t).get("schno"));
        switch (method) {
            case "getPlace": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> place : api.rows("pickup/place")) {
                    if (Api.str(p.get("onlyOpen")).equals("1") && !Json.text(place.get("status")).equals("1")) continue;
                    if (!schno.equals(Json.text(place.get("schno")))) continue;
                    out.add(place);
                }
                return list(out, null);
            }
            case "newPlace": {
                Map<String, Object> place = api.insert("pickup/place", Api.map("schno", schno, "name", p.get("name"), "subname", p.get("subname"), "status", "1"));
                return Api.json(200, Api.value(1, place.get("id")));
            }
            case "setPlace":
                return Api.json(200, Api.value(api.update("pickup/place", Api.map("id", p.get("id"), "status", p.get("status"))), p.get("id")));
            case "getOnDuty": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> duty : api.rows("pickup/onduty")) {
                    if (Json.text(duty.get("date")).equals(Api.str(p.get("date"))) && !Json.text(duty.get("status")).equals("0")
                            && schno.equals(Json.text(duty.get("schno")))) out.add(duty);
                }
                return list(out, null);
            }
            case "newOnDuty": {
                // one duty a date and teacher at the place
                List<String> teaids = ids(p.get("teaid"));
                List<String> names = ids(p.get("teaname"));
                List<String> idnos = ids(p.get("teaidno"));
                int n = 0;
                for (String date : ids(p.get("dates"))) {
                    for (int i = 0; i < teaids.size(); i++) {
                        api.insert("pickup/onduty", Api.map("schno", schno, "date", date, "teaid", teaids.get(i), "teaname", i < names.size() ? names.get(i) : "",
                                "teaidno", i < idnos.size() ? idnos.get(i) : "", "pickup_place_id", p.get("pickup_place_id"), "status", "1"));
                        n++;
                    }
                }
                if (n == 0) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "請選擇值班日期與教師")));
                return Api.json(200, Api.value(n, 0L));
            }
            case "setOnDuty":
                return Api.json(200, Api.value(api.update("pickup/onduty", Api.map("id", p.get("id"), "status", p.get("status"))), p.get("id")));
            case "getStdPeople": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> person : api.rows("pickup/people")) {
                    if (Json.text(person.get("stdid")).equals(Api.str(p.get("stdid")))) out.add(person);
                }
                Map<String, Object> chosen = find(api.rows("pickup/people"), "id", Api.str(p.get("pickup_people_id")));
                return list(out, Api.map("stdid", p.get("stdid"), "pickup_people", chosen == null ? Api.map() : chosen));
            }
            case "getSchBus":
                return list(bus(api, t, p), null);
            case "setSchBus": {
                int n = 0;
                for (String status : List.of("1", "2")) {
                    for (String stdid : ids(p.get("ids_status_" + status))) {
                        Map<String, Object> row = find(api.rows("pickup/schbus"), "stdid", stdid);
                        if (row == null) api.insert("pickup/schbus", Api.map("stdid", stdid, "status", status));
                        else row.put("status", status);
                        n++;
                    }
                }
                return Api.json(200, Api.value(n, 0L));
            }
            case "setSchBusOutTime": {
                Map<String, Object> term = Api.map("schno", schno, "seyear", p.get("seyear"), "sesem", p.get("sesem"));
                List<Object> have = api.select("pickup/schbus_time", term);
                if (have.isEmpty()) api.insert("pickup/schbus_time", Api.map("schno", schno, "seyear", p.get("seyear"), "sesem", p.get("sesem"), "out_time", p.get("out_time")));
                else ((Map<String, Object>) have.get(0)).put("out_time", p.get("out_time"));
                return Api.json(200, Api.value(1, 0L));
            }
            case "ondutyNoti": {
                Map<String, Object> row = find(api.rows("pickup"), "id", Api.str(p.get("id")));
                if (row == null) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "查無此接送資料")));
                row.put("noti_time", now("yyyyMMddHHmmss"));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "getStdPickup": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> row : day(api, t)) {
                    if (Json.text(row.get("stdid")).equals(Api.str(p.get("stdid")))) out.add(row);
                }
                return list(out, null);
            }
            case "setPickup":
                return setPickup(api, p, Api.str(p.get("stdid")));
            case "":
                if (op.equals("update")) return setPickup(api, p, Api.str(p.get("out_ids")));
                if (op.equals("select")) return list(day(api, t), null);
                return null;
            default:
                return null;
        }
    }

    /** The school's kindergarten children (of grade "0") with their pickup row of today (status "" when none), and the bus children's departure. */
    private static List<Map<String, Object>> day(Api api, Api.Token t) {
        String today = now("yyyyMMdd");
        List<Map<String, Object>> out = new ArrayList<>();
        String busTime = "";
        for (Object term : api.select("pickup/schbus_time", Api.map("schno", api.role(t).get("schno")))) busTime = Json.text(((Map<?, ?>) term).get("out_time"));
        for (Map<String, Object> s : students(api, t)) {
            if (!kindergarten(api, s)) continue;
            String stdid = Json.text(s.get("stdid"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("stdid", stdid);
            row.put("stdname", s.get("stdname"));
            row.put("year", s.get("year"));
            row.put("classno", s.get("classno"));
            row.put("sex", s.get("sex"));
            row.put("status", "");
            Map<String, Object> bus = find(api.rows("pickup/schbus"), "stdid", stdid);
            if (bus != null && "1".equals(Json.text(bus.get("status"))) && !busTime.isEmpty()) {
                row.put("out_type", "1");
                row.put("out_time", today + busTime + "00");
            }
            for (Map<String, Object> pick : api.rows("pickup")) {
                if (!stdid.equals(Json.text(pick.get("stdid"))) || !today.equals(Json.text(pick.get("date")))) continue;
                // a bus child on leave or staying today is no longer a bus rider
                if (List.of("-1", "0").contains(Json.text(pick.get("status")))) row.remove("out_type");
                row.putAll(pick);
            }
            out.add(row);
        }
        return out;
    }

    /** Sets each named child's pickup row of today (made when the child has none yet). */
    private static Api.Reply setPickup(Api api, Map<String, Object> p, String stdids) {
        String today = now("yyyyMMdd");
        int n = 0;
        for (String stdid : ids(stdids)) {
            Map<String, Object> row = null;
            for (Map<String, Object> pick : api.rows("pickup")) {
                if (stdid.equals(Json.text(pick.get("stdid"))) && today.equals(Json.text(pick.get("date")))) row = pick;
            }
            if (row == null) row = api.insert("pickup", Api.map("stdid", stdid, "date", today));
            for (String k : List.of("status", "out_type", "teaid", "teaname", "role", "out_time", "pickup_predict_time")) {
                if (p.containsKey(k)) row.put(k, p.get(k));
            }
            // leave and stay are sent without out_type: the row is no longer a release
            if (!p.containsKey("out_type")) row.remove("out_type");
            n++;
        }
        if (n == 0) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "請選擇學生")));
        return Api.json(200, Api.value(n, 0L));
    }

    /** The term's kindergarten children in class order, each with its bus status ("1" rides, else "2") and the term's departure time. */
    private static List<Map<String, Object>> bus(Api api, Api.Token t, Map<String, Object> p) {
        String outTime = "";
        for (Object o : api.select("pickup/schbus_time", Api.map("schno", api.role(t).get("schno"), "seyear", p.get("seyear"), "sesem", p.get("sesem")))) {
            outTime = Json.text(((Map<?, ?>) o).get("out_time"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : students(api, t)) {
            if (!kindergarten(api, s)) continue;
            Map<String, Object> bus = find(api.rows("pickup/schbus"), "stdid", Json.text(s.get("stdid")));
            out.add(Api.map("id", s.get("stdid"), "stdid", s.get("stdid"), "stdname", s.get("stdname"), "year", s.get("year"),
                    "classno", s.get("classno"), "seatno", s.get("seatno"), "sex", s.get("sex"),
                    "status", bus == null ? "2" : Json.text(bus.get("status")), "out_time", outTime));
        }
        out.sort((a, b) -> (Json.text(a.get("year")) + Json.text(a.get("classno"))).compareTo(Json.text(b.get("year")) + Json.text(b.get("classno"))));
        return out;
    }

    // ---- 幼兒園安防系統 (pickup_v2)

    private Api.Reply kindergarten(Api api, Map<String, Object> p, String verb, Api.Token t) {
        switch (verb) {
            case "get_class": {
                // the kindergarten classes (of grade "0", StdbasicmgtRules.grade) of the school
                List<Object> out = new ArrayList<>();
                String schno = Api.str(api.role(t).get("schno"));
                for (Map<String, Object> c : api.rows("bascls")) {
                    if (schno.equals(Json.text(c.get("schno"))) && StdbasicmgtRules.grade(c).equals("0")) {
                        out.add(Api.map("classid", c.get("classid"), "classname", c.get("classname")));
                    }
                }
                return list(out, null);
            }
            case "get_child": {
                // the caller's children that a kindergarten class holds
                List<Object> out = new ArrayList<>();
                Map<String, Object> acc = api.account(t.account);
                Object roles = acc == null ? null : acc.get("roles");
                for (Object o : roles instanceof List ? (List<?>) roles : List.of()) {
                    Map<?, ?> role = (Map<?, ?>) o;
                    if (!"par".equals(role.get("role"))) continue;
                    Map<String, Object> s = find(students(api, t), "stdid", Json.text(role.get("stdid")));
                    if (s == null || !kindergarten(api, s)) continue;
                    out.add(Api.map("id", s.get("stdid"), "name", s.get("stdname"), "classname", s.get("classname"),
                            "classno", s.get("classid"), "stdno", s.get("stdid"), "idno", s.get("idno"), "birthday", s.get("birthday")));
                }
                return list(out, null);
            }
            case "new_pickup":
                return newPickup(api, p, t);
            case "set_pickup": {
                String stdid = Api.str(p.get("stdid"));
                Map<String, Object> row = latestToday(api, stdid);
                if (row == null) row = api.insert("pickup_v2/pickup", Api.map("stdid", stdid, "date", now("yyyyMMdd")));
                row.put("status", p.get("status"));
                row.put("con_time", now("yyyyMMddHHmmss"));
                return Api.json(200, Api.ok(List.of(Api.map("value", 1L)), null));
            }
            case "get_std_pickup": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> row : api.rows("pickup_v2/pickup")) {
                    if (Json.text(row.get("stdid")).equals(Api.str(p.get("stdid")))) out.add(joined(api, t, row));
                }
                out.sort((a, b) -> time((Map<?, ?>) b).compareTo(time((Map<?, ?>) a)));
                return list(out, null);
            }
            case "get_pickup_settings":
                return list(List.of(settings(api, t, false)), null);
            case "set_pickup_settings": {
                // the caller's school's settings row takes what is sent (a school without one gets its own)
                Map<String, Object> row = settings(api, t, true);
                for (Map.Entry<String, Object> e : p.entrySet()) {
                    if (!List.of("method", "access_token", "id", "schno", "isPosAccess").contains(e.getKey())) row.put(e.getKey(), e.getValue());
                }
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "get_contact":
                return list(List.of(contacts(api, Api.str(p.get("stdid")))), null);
            case "get_cls_pickup":
                return list(List.of(classes(api, t, ids(p.get("classids")))), null);
            default:
                return null;
        }
    }

    /**
     * The caller's school's settings: its stored row, else the defaults (stored when {@code store}, for a write),
     * answered with isPosAccess, whether the caller may use the school side: the principal, the kindergarten's
     * staff (幼兒園 in the position) or the tutor of a kindergarten class (of grade "0").
     */
    private static Map<String, Object> settings(Api api, Api.Token t, boolean store) {
        Map<String, Object> role = api.role(t);
        String schno = Api.str(role.get("schno"));
        Map<String, Object> row = find(api.rows("pickup_v2/pickup_settings"), "schno", schno);
        if (row == null) {
            // school days, the morning's drop-off and the afternoon's pick-up hours (the school screen reads them as numbers)
            row = Api.map("schno", schno, "week", "1,2,3,4,5", "qrcode_access_time", "5", "in_time", Api.map("stime", "0700", "etime", "0900"),
                    "out_time", Api.map("stime", "1500", "etime", "1800"), "managers", new ArrayList<>(), "editors", new ArrayList<>());
            if (store) row = api.insert("pickup_v2/pickup_settings", row);
        }
        if (store) return row;
        String pos = Api.str(role.get("posname"));
        boolean access = "sch".equals(Api.str(role.get("role"))) && (pos.equals("校長") || pos.contains("幼兒園"));
        for (Map<String, Object> c : api.rows("bascls")) {
            access |= "sch".equals(Api.str(role.get("role"))) && schno.equals(Json.text(c.get("schno"))) && StdbasicmgtRules.grade(c).equals("0")
                    && Api.present(c.get("teaid")) && Json.text(c.get("teaid")).equals(Api.str(role.get("teaid")));
        }
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("isPosAccess", access);
        return out;
    }

    private static String time(Map<?, ?> row) {
        String best = "";
        for (String k : List.of("gen_time", "pass_time", "con_time")) {
            if (Json.text(row.get(k)).compareTo(best) > 0) best = Json.text(row.get(k));
        }
        return best;
    }

    private static Map<String, Object> latestToday(Api api, String stdid) {
        Map<String, Object> latest = null;
        for (Map<String, Object> row : api.rows("pickup_v2/pickup")) {
            if (!stdid.equals(Json.text(row.get("stdid"))) || !now("yyyyMMdd").equals(Json.text(row.get("date")))) continue;
            if (latest == null || time(row).compareTo(time(latest)) >= 0) latest = row;
        }
        return latest;
    }

    private static Map<String, Object> joined(Api api, Api.Token t, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        Map<String, Object> s = find(students(api, t), "stdid", Json.text(row.get("stdid")));
        if (s != null) {
            out.put("std_name", s.get("stdname"));
            out.put("classid", s.get("classid"));
            out.put("classname", s.get("classname"));
        }
        return out;
    }

    /** One QR for the picked children: a row a child, valid for its school's settings' qrcode_access_time minutes. */
    private static Api.Reply newPickup(Api api, Map<String, Object> p, Api.Token t) {
        List<String> stdids = ids(p.get("stdids"));
        if (stdids.isEmpty()) return Api.json(200, Api.ok(List.of(Api.map("value", 0L)), Api.map("msg", "請選擇要接送的孩子")));
        long minutes = 5;
        for (Map<String, Object> s : api.rows("pickup_v2/pickup_settings")) {
            if (!Json.text(s.get("schno")).equals(Json.text(api.role(t).get("schno")))) continue;
            try {
                minutes = Long.parseLong(Json.text(s.get("qrcode_access_time")));
            } catch (NumberFormatException e) {
                // no lifetime set: the default stays
            }
        }
        Date gen = new Date();
        String genTime = new SimpleDateFormat("yyyyMMddHHmmss").format(gen);
        String endTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(gen.getTime() + minutes * 60000));
        String qrcode = UUID.randomUUID().toString();
        for (String stdid : stdids) {
            api.insert("pickup_v2/pickup", Api.map("stdid", stdid, "parid", p.get("parid"), "par_pos", p.get("par_pos"),
                    "par_name", p.get("par_name"), "par_tel", p.get("par_tel"), "status", "1", "qrcode", qrcode,
                    "gen_time", genTime, "end_time", endTime, "date", genTime.substring(0, 8)));
        }
        return Api.json(200, Api.ok(List.of(Api.map("value", 1L, "qrcode", qrcode, "gen_time", genTime, "end_time", endTime,
                "par_pos", p.get("par_pos"), "par_name", p.get("par_name"))), null));
    }

    /** A child's family (the school's parent rows) and the brothers and sisters, the other children of a parent with the same phone. */
    private static Map<String, Object> contacts(Api api, String stdid) {
        List<Object> members = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        for (Map<String, Object> par : api.rows("parent")) {
            if (!stdid.equals(Json.text(par.get("stdid")))) continue;
            members.add(Api.map("name", par.get("parname"), "call", par.get("relation"), "tel", "", "gsm", par.get("phone")));
            if (Api.present(par.get("phone"))) phones.add(Json.text(par.get("phone")));
        }
        List<Object> siblings = new ArrayList<>();
        List<String> seen = new ArrayList<>(List.of(stdid));
        for (Map<String, Object> par : api.rows("parent")) {
            String other = Json.text(par.get("stdid"));
            if (!phones.contains(Json.text(par.get("phone"))) || seen.contains(other)) continue;
            seen.add(other);
            Map<String, Object> s = find(api.rows("student"), "stdid", other);
            Map<String, Object> school = s == null ? null : find(api.rows("school"), "schno", Json.text(s.get("schno")));
            if (s != null) siblings.add(Api.map("stdid", Long.parseLong(other), "broname", s.get("stdname"),
                    "broschool", school == null ? "" : school.get("sname")));
        }
        return Api.map("mem_list", members, "bro_sis_list", siblings);
    }

    /** The chosen classes' figures of today, counted from their students and today's pickup rows. */
    private static Map<String, Object> classes(Api api, Api.Token t, List<String> classids) {
        List<Object> stdList = new ArrayList<>();
        List<Object> pickupList = new ArrayList<>();
        long pickedUp = 0;
        long leave = 0;
        for (Map<String, Object> s : students(api, t)) {
            if (!classids.contains(Json.text(s.get("classid")))) continue;
            Map<String, Object> std = Api.map("id", s.get("stdid"), "classid", s.get("classid"), "classname", s.get("classname"),
                    "no", s.get("seatno"), "name", s.get("stdname"), "idno", s.get("idno"), "state", "");
            Map<String, Object> row = latestToday(api, Json.text(s.get("stdid")));
            if (row != null && Json.text(row.get("status")).equals("5")) {
                std.put("state", "leave");
                std.put("leave", Api.map("abslibname", "已請假"));
                leave++;
            } else if (row != null) {
                std.put("state", "pickup");
                std.put("pickup", joined(api, t, row));
                pickedUp++;
            }
            if (row != null) pickupList.add(joined(api, t, row));
            stdList.add(std);
        }
        pickupList.sort((a, b) -> time((Map<?, ?>) b).compareTo(time((Map<?, ?>) a)));
        long total = stdList.size();
        return Api.map("total", total, "count_pickup", pickedUp, "count_leave", leave, "count_waiting", total - pickedUp - leave,
                "std_list", stdList, "pickup_list", pickupList);
    }
}
