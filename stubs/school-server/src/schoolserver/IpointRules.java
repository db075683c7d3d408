// Stand-in for the school's web API: the points (ipoint) service's own rules, where the generic ones can't do its work.
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * web-ipoint/service/oauth_data/&lt;table&gt;/&lt;op&gt; with a "method": the caller's rights on an activity
 * (the account lists of its row), the activity a copy starts from, writes that change only the row they
 * name (an activity, a commodity, an exchange, a bid, an announcement, a reason) and keep the method
 * their reads filter on, and the valid points and bid figures counted when they are read.
 */
@SuppressWarnings("unchecked")
final class IpointRules implements Rules {
    private static final String BASE = "web-ipoint/service/oauth_data/";
    /** The rights an activity row lists accounts for, and the flag each gives the caller. */
    private static final String[][] RIGHTS = {{"managers", "is_manage"}, {"givers", "is_giver"},
        {"apply_helpers", "is_apply_helper"}, {"approve_helpers", "is_approve_helper"}, {"permits", "is_permit"}};
    /** Request fields that describe the caller, not the activity. */
    private static final Set<String> CALLER = Set.of("method", "access_token", "idno", "schno", "prog_dir");

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (!r.path.startsWith(BASE) || t == null) return null;
        String[] s = r.path.substring(BASE.length()).split("/");
        if (s.length != 2) return null;
        String call = s[0] + "/" + s[1] + "/" + Api.str(r.para.get("method"));
        Map<String, Object> para = r.para;
        switch (call) {
            case "ipoint/select/getActivity": {
                // each activity with its own reason types; the extra ones: the activity's asked for, else the school's (a new activity's start)
                Map<String, Object> asked = one(api, "ipoint", Api.str(para.get("activity_uuid")));
                return Api.json(200, Api.ok(activities(api, t), Api.map("reason_type_list", asked != null ? reasonTypes(api, asked) : api.rows("web-ipoint/reason_type"))));
            }
            case "ipoint/select/getUtils": {
                // the names the reason screens show: the reason types (id, name) and the interval, point type, auto and limit rows
                List<Object> types = new ArrayList<>();
                for (Map<String, Object> row : api.rows("web-ipoint/reason_type")) {
                    Map<String, Object> type = new LinkedHashMap<>(row);
                    type.put("id", row.get("type_id"));
                    type.put("name", row.get("type_name"));
                    types.add(type);
                }
                return Api.json(200, Api.ok(new ArrayList<>(), Api.map("type", types, "interval", api.rows("web-ipoint/interval"),
                        "point_type", api.rows("web-ipoint/point_type"), "auto", api.rows("web-ipoint/auto"), "point_limit", api.rows("web-ipoint/point_limit"))));
            }
            case "ipoint/select/getClearActivity": {
                // the activity to copy: its settings without its identity and its people
                List<Object> list = new ArrayList<>();
                Map<String, Object> act = one(api, "ipoint", Api.str(para.get("activity_uuid")));
                if (act != null) {
                    Map<String, Object> copy = new LinkedHashMap<>(act);
                    copy.keySet().removeAll(Set.of("id", "uuid", "method", "title"));
                    for (String[] right : RIGHTS) copy.remove(right[0]);
                    copy.put("reason_type_list", copyOf(reasonTypes(api, act)));
                    list.add(copy);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "ipoint/insert/newActivity": {
                Map<String, Object> row = api.insert("ipoint", activityFields(para));
                row.put("method", "getActivity");
                row.put("uuid", UUID.randomUUID().toString());
                row.put("title", row.get("activity_name"));
                row.put("schno", api.role(t).get("schno"));
                row.put("managers", new ArrayList<>(List.of(t.account)));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "ipoint/update/updateActivity": {
                Map<String, Object> act = one(api, "ipoint", Api.str(para.get("uuid")));
                if (act == null) throw new Api.Fail(404, "0x1404: 查無此活動");
                Map<String, Object> fields = activityFields(para);
                for (String[] right : RIGHTS) fields.remove(right[1]);
                fields.remove("id");
                act.putAll(fields);
                act.put("title", act.get("activity_name"));
                return Api.json(200, Api.value(1, act.get("id")));
            }
            case "exch/update/updateCommodity": {
                // an edit names its commodity by uuid; a new one is listed under its award type
                if (Api.present(para.get("uuid"))) return changed(api, "exch", para, Api.str(para.get("uuid")));
                Map<String, Object> row = made(api, "exch", para, Map.of("01", "getDegree", "02", "getPrizeList", "03", "getBidList")
                        .getOrDefault(Api.str(para.get("type_id")), "getPrizeList"));
                row.put("commodity_uuid", row.get("uuid"));
                row.put("status", "0");
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "exch/update/updateExchangeRecord": {
                // an exchange is a new record of the exchanging user, waiting for approval
                Map<String, Object> item = one(api, "exch", Api.str(para.get("commodity_uuid")));
                Map<String, Object> row = made(api, "exch", para, "getExchRecordList");
                if (item != null) {
                    row.put("commodity_name", item.get("name"));
                    row.put("commodity_exchange_point", item.get("exchange_point"));
                }
                row.put("exchange_date", now("yyyy-MM-dd HH:mm:ss"));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "exch/update/verifyExchangeRecord": {
                // the decision goes onto the exchanges the list names, one by one
                long n = 0;
                if (para.get("exchange_list") instanceof List) {
                    for (Object o : (List<?>) para.get("exchange_list")) {
                        Map<String, Object> row = o instanceof Map ? one(api, "exch", Api.str(((Map<?, ?>) o).get("exch_record_uuid"))) : null;
                        if (row == null) continue;
                        row.put("type", para.get("type"));
                        for (String k : List.of("approve_schno", "approve_idno", "approve_name", "approve_role")) row.put(k, para.get(k));
                        n++;
                    }
                }
                return Api.json(200, Api.value(n, 0L));
            }
            case "exch/update/endBid": {
                Map<String, Object> item = one(api, "exch", Api.str(para.get("commodity_uuid")));
                if (item == null) throw new Api.Fail(404, "0x1404: 查無此競標品");
                item.put("status", "1");
                return Api.json(200, Api.value(1, item.get("id")));
            }
            case "exch/insert/newBid": {
                Map<String, Object> row = made(api, "exch", para, "getBidRecordList");
                row.put("exchange_date", now("yyyyMMddHHmmss"));
                row.put("status", "0");
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "exch/select/getBidList": {
                // how many bid and the highest bid, counted from the bids
                List<Object> list = new ArrayList<>();
                for (Object o : api.select("exch", para)) {
                    Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
                    long times = 0;
                    long highest = 0;
                    for (Map<String, Object> bid : bids(api, Api.str(item.get("uuid")))) {
                        times++;
                        highest = Math.max(highest, number(bid.get("bid_point")));
                    }
                    item.put("bid_times", times);
                    item.put("highest_bid_point", highest);
                    list.add(item);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "exch/select/getExchRecordList":
            case "pointmgt/select/getVerifyList": {
                // the ones still waiting for a decision
                List<Object> list = new ArrayList<>();
                for (Object o : api.select(s[0], para)) {
                    Map<?, ?> row = (Map<?, ?>) o;
                    if (Set.of("", "0").contains(Json.text(row.get(s[0].equals("exch") ? "type" : "status")))) list.add(row);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "pointmgt/insert/newVerify": {
                // the applicant is the caller
                Map<String, Object> row = made(api, "pointmgt", para, "getVerifyList");
                row.put("status", "0");
                row.put("hold_idno", api.account(t.account).get("identity"));
                row.put("hold_name", api.account(t.account).get("name"));
                row.put("hold_posname", api.role(t).get("posname"));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "record/select/getRecord":
            case "record/select/getGiveRecord": {
                // a holder's records (a giver's: those it gave), in the date range asked for
                Map<String, Object> where = new LinkedHashMap<>(para);
                where.put("method", "getRecord");
                String from = Api.str(where.remove("sdate"));
                String to = Api.str(where.remove("edate"));
                if (call.endsWith("getGiveRecord")) where.put("give_idno", where.remove("idno"));
                List<Object> list = new ArrayList<>();
                for (Object o : api.select("web-ipoint/record", where)) {
                    String day = Json.text(((Map<?, ?>) o).get("date"));
                    day = day.substring(0, Math.min(12, day.length()));
                    if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) list.add(o);
                }
                String caller = Json.text(api.account(t.account).get("identity"));
                Map<String, Object> extra = validPoints(api, para, caller);
                extra.putAll(given(api, list, caller, Api.str(para.get("activity_uuid"))));
                // a holder's own records: what it holds is its valid points (the figure get_valid_point asks for)
                if (call.endsWith("getRecord")) extra.put("hold_sum", number(extra.get("sum")) - number(extra.get("sum_used")) - number(extra.get("bid_used")));
                return Api.json(200, Api.ok(list, extra));
            }
            case "record/select/getStatisticRecord": {
                // the activity's records in the date range, of the kind asked (manual: point type 01, system: 02, "": all), totalled when read
                String type = Map.of("manual", "01", "system", "02").getOrDefault(Api.str(para.get("method_type")), "");
                String from = Api.str(para.get("sdate"));
                String to = Api.str(para.get("edate"));
                List<Object> list = new ArrayList<>();
                for (Object o : api.select("web-ipoint/record", Api.map("method", "getRecord", "activity_uuid", para.get("activity_uuid")))) {
                    String day = Json.text(((Map<?, ?>) o).get("date"));
                    day = day.substring(0, Math.min(12, day.length()));
                    boolean kind = type.isEmpty() || type.equals(Json.text(((Map<?, ?>) o).get("point_type_id")));
                    if (kind && (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) list.add(o);
                }
                long total = 0;
                Set<String> holders = new java.util.HashSet<>();
                for (Object o : list) {
                    if ("8".equals(Json.text(((Map<?, ?>) o).get("status")))) continue;
                    total += number(((Map<?, ?>) o).get("point"));
                    holders.add(Json.text(((Map<?, ?>) o).get("permit_idno")));
                }
                return Api.json(200, Api.ok(list, Api.map("total_point", String.valueOf(total), "count_person", String.valueOf(holders.size()))));
            }
            case "reason/select/getReason": {
                // the activity's reasons: those its reason types list (the 事由 tab's), each with its type
                List<Object> list = new ArrayList<>();
                Map<String, Object> act = one(api, "ipoint", Api.str(para.get("activity_uuid")));
                for (Object type : act == null ? List.of() : reasonTypes(api, act)) {
                    for (Object o : reasons((Map<String, Object>) type)) list.add(o);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "pointmgt/insert/newPoint": {
                // points given to the holders listed (hold_array): in force at once, listed with the point records
                Map<String, Object> row = made(api, "pointmgt", para, "getPointRecord");
                row.put("status", "1");
                row.put("give_idno", api.account(t.account).get("identity"));
                row.put("give_name", api.account(t.account).get("name"));
                row.put("date", now("yyyyMMddHHmmss"));
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "pointmgt/insert/revokePoint": {
                // points taken back from each holder listed (hold_array; zero_point: all it holds): a record of its own, less
                String act = Api.str(para.get("activity_uuid"));
                long n = 0;
                for (Object o : para.get("hold_array") instanceof List ? (List<?>) para.get("hold_array") : List.of()) {
                    if (!(o instanceof Map)) continue;
                    Map<?, ?> who = (Map<?, ?>) o;
                    long hold = Math.max(0, number(given(api, List.of(), Json.text(who.get("hold_idno")), act).get("hold_sum")));
                    long point = "1".equals(Api.str(para.get("zero_point"))) ? hold : Math.min(number(para.get("point")), hold);
                    n++;
                    if (point <= 0) continue;
                    Map<String, Object> row = made(api, "pointmgt", Api.map("activity_uuid", act, "hold_idno", who.get("hold_idno"), "hold_name", who.get("hold_name"),
                            "hold_posname", who.get("hold_posname"), "point", String.valueOf(-point), "reason", Api.str(para.get("memo"))), "getPointRecord");
                    row.put("status", "1");
                    row.put("give_idno", api.account(t.account).get("identity"));
                    row.put("give_name", api.account(t.account).get("name"));
                    row.put("date", now("yyyyMMddHHmmss"));
                }
                return Api.json(200, Api.value(n, 0L));
            }
            case "pointmgt/select/getPointRecord": {
                // the point records of the holder asked for (idno): its own or a hold_array naming it
                List<Object> list = new ArrayList<>();
                String idno = Api.str(para.get("idno"));
                for (Object o : api.select("pointmgt", Api.map("method", "getPointRecord", "activity_uuid", para.get("activity_uuid")))) {
                    Map<?, ?> row = (Map<?, ?>) o;
                    if (idno.isEmpty() || idno.equals(Json.text(row.get("hold_idno"))) || holders(row).contains(idno)) list.add(row);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "pointmgt/select/getMatchSchool": {
                // the activity's school
                Map<String, Object> act = one(api, "ipoint", Api.str(para.get("activity_uuid")));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> sch : api.rows("school")) {
                    if (act != null && Json.text(act.get("schno")).equals(Json.text(sch.get("schno")))) list.add(Api.map("schno", sch.get("schno"), "sname", sch.get("sname")));
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "pointmgt/select/getPointmgtList": {
                // the school's departments (dept_list) with their staff, each teacher's points given and held, and the activity's figures, counted now
                String act = Api.str(para.get("activity_uuid"));
                Map<String, Object> activity = one(api, "ipoint", act);
                String schno = Api.present(para.get("schno")) ? Api.str(para.get("schno")) : activity == null ? "" : Json.text(activity.get("schno"));
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> d : api.rows("dept_list")) {
                    if (!schno.equals(Json.text(d.get("schno")))) continue;
                    Map<String, Object> dept = Api.map("dept_id", d.get("dept_id"), "dept_name", d.get("dept_name"));
                    List<Object> teachers = new ArrayList<>();
                    for (Map<String, Object> st : api.rows("staff")) {
                        if (!schno.equals(Json.text(st.get("schno"))) || !Json.text(d.get("dept_id")).equals(Json.text(st.get("deptid")))) continue;
                        Map<String, Object> tea = Api.map("teaname", st.get("name"), "idno", staffIdno(api, st), "teaid", st.get("teaid"), "pos_id", st.get("posid"), "pos_name", st.get("posname"));
                        Map<String, Object> figures = given(api, List.of(), Api.str(tea.get("idno")), act);
                        long gave = 0;
                        for (Map<String, Object> rec : api.rows("web-ipoint/record")) {
                            if (act.equals(Json.text(rec.get("activity_uuid"))) && Api.str(tea.get("idno")).equals(Json.text(rec.get("give_idno")))
                                    && !"8".equals(Json.text(rec.get("status")))) gave += number(rec.get("point"));
                        }
                        tea.put("already_give_sum", gave);
                        tea.put("hold_sum", figures.get("hold_sum"));
                        teachers.add(tea);
                    }
                    dept.put("list", teachers);
                    list.add(dept);
                }
                long give = 0;
                long exch = 0;
                for (Map<String, Object> rec : api.rows("web-ipoint/record")) {
                    if (act.equals(Json.text(rec.get("activity_uuid"))) && !"8".equals(Json.text(rec.get("status")))) give += number(rec.get("point"));
                }
                for (Map<String, Object> row : api.rows("exch")) {
                    if (act.equals(Json.text(row.get("activity_uuid"))) && "getExchRecordList".equals(Json.text(row.get("method")))
                            && !"2".equals(Json.text(row.get("type")))) exch += number(row.get("commodity_exchange_point"));
                }
                return Api.json(200, Api.ok(list, Api.map("statistic_point", Api.map("already_give_point", give, "already_exch_point", exch, "valid_point", give - exch))));
            }
            case "pointmgt/select/getOtherPointSum":
                return Api.json(200, Api.ok(new ArrayList<>(), otherPointSum(api, Api.str(para.get("point_system")), Api.str(api.role(t).get("schno")))));
            case "pointmgt/insert/newOtherPoint":
            case "pointmgt/insert/revokeOtherPoint": {
                // the school's open points handed to (or taken back from) each activity listed: one record an activity
                String system = Api.str(para.get("point_system"));
                Map<String, Object> sums = otherPointSum(api, system, Api.str(api.role(t).get("schno")));
                boolean revoke = call.endsWith("revokeOtherPoint");
                long n = 0;
                for (Object o : para.get("act_array") instanceof List ? (List<?>) para.get("act_array") : List.of()) {
                    String act = o instanceof Map ? Json.text(((Map<?, ?>) o).get("activity_uuid")) : Json.text(o);
                    Map<?, ?> now = (Map<?, ?>) ((Map<?, ?>) sums.get("sum_data")).get(act);
                    long point = number(para.get("point"));
                    if (revoke) point = -("1".equals(Api.str(para.get("zero_point"))) ? (now == null ? 0 : number(now.get("hold_sum"))) : Math.min(point, now == null ? 0 : number(now.get("hold_sum"))));
                    if (act.isEmpty() || point == 0) continue;
                    api.insert("pointmgt", Api.map("point_system", system, "activity_uuid", act, "point", point,
                            "memo", Api.str(para.get("memo")), "give_idno", api.account(t.account).get("identity"), "date", now("yyyyMMddHHmmss")))
                            .put("method", "getOtherPoint");
                    n++;
                }
                return Api.json(200, Api.value(n, 0L));
            }
            case "exch/select/getPrizeList": {
                // what is left of each prize: its supply less the exchanges not refused
                List<Object> list = new ArrayList<>();
                for (Object o : api.select("exch", para)) {
                    Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) o);
                    String supply = Json.text(item.get("supply_quantity"));
                    long taken = 0;
                    for (Map<String, Object> row : api.rows("exch")) {
                        if ("getExchRecordList".equals(Json.text(row.get("method"))) && Json.text(item.get("uuid")).equals(Json.text(row.get("commodity_uuid")))
                                && !"2".equals(Json.text(row.get("type")))) taken++;
                    }
                    item.put("rest_quantity", supply.equals("9999999999999") ? supply : String.valueOf(Math.max(0, number(supply) - taken)));
                    list.add(item);
                }
                return Api.json(200, Api.ok(list, null));
            }
            case "announce/update/": {
                // a new announcement of the activity (no uuid) is one more; an edit changes its own
                if (Api.present(para.get("uuid"))) return changed(api, "web-ipoint/announce", para, Api.str(para.get("uuid")));
                Map<String, Object> row = api.insert("web-ipoint/announce", para);
                row.put("uuid", UUID.randomUUID().toString());
                return Api.json(200, Api.value(1, row.get("id")));
            }
            case "reason/update/updateIpointReason": {
                // a reason of the activity's reason types: an edit changes its own (uuid), a new one joins its type's list
                Map<String, Object> act = one(api, "ipoint", Api.str(para.get("activity_uuid")));
                if (act == null) throw new Api.Fail(404, "0x1404: 查無此活動");
                Map<String, Object> fields = new LinkedHashMap<>(para);
                fields.keySet().removeAll(Set.of("method", "access_token", "activity_uuid", "id"));
                for (Object o : reasonTypes(api, act)) {
                    Map<String, Object> type = (Map<String, Object>) o;
                    for (Map<String, Object> reason : reasons(type)) {
                        if (Api.present(para.get("uuid")) && Api.str(para.get("uuid")).equals(Json.text(reason.get("uuid")))) {
                            reason.putAll(fields);
                            return Api.json(200, Api.value(1, 0L));
                        }
                    }
                    if (!Api.present(para.get("uuid")) && Json.text(type.get("type_id")).equals(Api.str(para.get("type_id")))) {
                        fields.put("uuid", UUID.randomUUID().toString());
                        ((List<Object>) type.get("reason_list")).add(fields);
                        return Api.json(200, Api.value(1, 0L));
                    }
                }
                throw new Api.Fail(404, "0x1404: 查無此事由");
            }
            default:
                return null;
        }
    }

    /** The activity's own reason types (a first read gives it a copy of the school's), each with its reason_list. */
    @SuppressWarnings("unchecked")
    private static List<Object> reasonTypes(Api api, Map<String, Object> act) {
        if (!(act.get("reason_type_list") instanceof List)) act.put("reason_type_list", copyOf(api.rows("web-ipoint/reason_type")));
        return (List<Object>) act.get("reason_type_list");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> copyOf(Object rows) {
        return rows == null ? new ArrayList<>() : (List<Object>) Json.parse(Json.write(rows));
    }

    /** A reason type's reasons (its reason_list, made when it has none). */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> reasons(Map<String, Object> type) {
        if (!(type.get("reason_list") instanceof List)) type.put("reason_list", new ArrayList<>());
        return (List<Map<String, Object>>) type.get("reason_list");
    }

    /** The idnos a point record's hold_array lists. */
    private static List<String> holders(Map<?, ?> row) {
        List<String> out = new ArrayList<>();
        for (Object o : row.get("hold_array") instanceof List ? (List<?>) row.get("hold_array") : List.of()) {
            if (o instanceof Map) out.add(Json.text(((Map<?, ?>) o).get("hold_idno")));
        }
        return out;
    }

    /**
     * The school's open points (point_system, e.g. OpenPoint): all_sum its stored allotment, per activity of the school
     * ration_sum (handed to it, less taken back), already_exch_sum (its exchanges not refused) and hold_sum
     * (handed, not yet exchanged); the totals of these, and all_not_ration_sum (not yet handed out).
     */
    private static Map<String, Object> otherPointSum(Api api, String system, String schno) {
        long all = 0;
        for (Object o : api.select("web-ipoint/other_point", Api.map("point_system", system, "schno", schno))) all += number(((Map<?, ?>) o).get("point"));
        Map<String, Object> data = new LinkedHashMap<>();
        long ration = 0;
        long hold = 0;
        long exch = 0;
        for (Map<String, Object> act : api.rows("ipoint")) {
            if (!"getActivity".equals(Json.text(act.get("method"))) || !schno.equals(Json.text(act.get("schno")))) continue;
            String uuid = Json.text(act.get("uuid"));
            long r = 0;
            long e = 0;
            for (Map<String, Object> row : api.rows("pointmgt")) {
                if ("getOtherPoint".equals(Json.text(row.get("method"))) && system.equals(Json.text(row.get("point_system")))
                        && uuid.equals(Json.text(row.get("activity_uuid")))) r += number(row.get("point"));
            }
            for (Map<String, Object> row : api.rows("exch")) {
                if (uuid.equals(Json.text(row.get("activity_uuid"))) && "getExchRecordList".equals(Json.text(row.get("method")))
                        && !"2".equals(Json.text(row.get("type")))) e += number(row.get("commodity_exchange_point"));
            }
            long h = Math.max(0, r - e);
            data.put(uuid, Api.map("ration_sum", r, "hold_sum", h, "already_exch_sum", Math.min(e, r)));
            ration += r;
            hold += h;
            exch += Math.min(e, r);
        }
        return Api.map("all_sum", all, "all_not_ration_sum", all - ration, "all_ration_sum", ration, "all_hold_sum", hold,
                "all_already_exch_sum", exch, "sum_data", data);
    }

    /** A staff member's ID: its own, else its account's identity, else its uuid (one per person, what gives are counted by). */
    @SuppressWarnings("unchecked")
    private static String staffIdno(Api api, Map<String, Object> staff) {
        if (Api.present(staff.get("idno"))) return Json.text(staff.get("idno"));
        for (Map<String, Object> a : api.rows("account")) {
            for (Object o : a.get("roles") instanceof List ? (List<Object>) a.get("roles") : List.of()) {
                Map<String, Object> role = (Map<String, Object>) o;
                if ("sch".equals(Json.text(role.get("role"))) && Json.text(staff.get("schno")).equals(Json.text(role.get("schno")))
                        && Json.text(staff.get("teaid")).equals(Json.text(role.get("teaid")))) return Json.text(a.get("identity"));
            }
        }
        return Json.text(staff.get("uuid"));
    }

    /** The caller's school's activities (a bureau's: all), each with the caller's rights on it (the accounts its row lists). */
    @SuppressWarnings("unchecked")
    private static List<Object> activities(Api api, Api.Token t) {
        List<Object> out = new ArrayList<>();
        String schno = Api.str(api.role(t).get("schno"));
        for (Map<String, Object> row : api.rows("ipoint")) {
            if (!"getActivity".equals(Json.text(row.get("method")))) continue;
            if (!schno.matches("[A-Za-z0-9]{2}999[0-9]") && !schno.equals(Json.text(row.get("schno")))) continue;
            reasonTypes(api, row);
            Map<String, Object> act = new LinkedHashMap<>(row);
            for (String[] right : RIGHTS) {
                Object who = act.remove(right[0]);
                if (who instanceof List) act.put(right[1], Api.texts(who).contains(t.account));
            }
            out.add(act);
        }
        return out;
    }

    private static Map<String, Object> activityFields(Map<String, Object> para) {
        Map<String, Object> fields = new LinkedHashMap<>(para);
        fields.keySet().removeAll(CALLER);
        return fields;
    }

    /** The stored row of this uuid (an activity, a commodity, an exchange...), else null. */
    private static Map<String, Object> one(Api api, String res, String uuid) {
        for (Map<String, Object> row : api.rows(res)) {
            if (!uuid.isEmpty() && uuid.equals(Json.text(row.get("uuid")))) return row;
        }
        return null;
    }

    /** Changes only the row of this uuid. */
    private static Api.Reply changed(Api api, String res, Map<String, Object> para, String uuid) {
        Map<String, Object> row = one(api, res, uuid);
        if (row == null) throw new Api.Fail(404, "0x1404: 查無此資料");
        for (Map.Entry<String, Object> e : para.entrySet()) {
            if (!Set.of("method", "access_token", "id", "uuid").contains(e.getKey())) row.put(e.getKey(), e.getValue());
        }
        return Api.json(200, Api.value(1, row.get("id")));
    }

    /** A new row with a uuid, listed by the read of that method. */
    private static Map<String, Object> made(Api api, String res, Map<String, Object> para, String listedBy) {
        Map<String, Object> row = api.insert(res, para);
        row.put("method", listedBy);
        row.put("uuid", UUID.randomUUID().toString());
        return row;
    }

    private static List<Map<String, Object>> bids(Api api, String commodity) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : api.rows("exch")) {
            if ("getBidRecordList".equals(Json.text(row.get("method"))) && commodity.equals(Json.text(row.get("commodity_uuid")))) out.add(row);
        }
        return out;
    }

    /**
     * The holder's points in the activity: sum (the records not taken back), sum_used (exchanges not
     * refused) and bid_used (bids on items still open). The holder is permit_idno, else the caller.
     */
    private static Map<String, Object> validPoints(Api api, Map<String, Object> para, String caller) {
        String act = Api.str(para.get("activity_uuid"));
        String who = Api.present(para.get("permit_idno")) ? Api.str(para.get("permit_idno")) : caller;
        long sum = 0;
        long used = 0;
        long bid = 0;
        for (Map<String, Object> row : api.rows("web-ipoint/record")) {
            if (!"getRecord".equals(Json.text(row.get("method"))) || !act.equals(Json.text(row.get("activity_uuid")))) continue;
            if (who.equals(Json.text(row.get("permit_idno"))) && !"8".equals(Json.text(row.get("status")))) sum += number(row.get("point"));
        }
        for (Map<String, Object> row : api.rows("exch")) {
            if (!act.equals(Json.text(row.get("activity_uuid"))) || !who.equals(Json.text(row.get("exchange_idno")))) continue;
            String method = Json.text(row.get("method"));
            if (method.equals("getExchRecordList") && !"2".equals(Json.text(row.get("type")))) {
                used += number(row.get("commodity_exchange_point"));
            } else if (method.equals("getBidRecordList")) {
                Map<String, Object> item = one(api, "exch", Json.text(row.get("commodity_uuid")));
                if (item == null || !"1".equals(Json.text(item.get("status")))) bid += number(row.get("bid_point"));
            }
        }
        return Api.map("sum", sum, "sum_used", used, "bid_used", bid);
    }

    /**
     * The figures of the listed records: already_give_sum (their points), give_count_idno (how many
     * holders) and hold_sum (the points the caller was allotted in the activity, less those it gave).
     */
    private static Map<String, Object> given(Api api, List<Object> list, String caller, String act) {
        long gave = 0;
        Set<String> holders = new java.util.HashSet<>();
        for (Object o : list) {
            Map<?, ?> row = (Map<?, ?>) o;
            if ("8".equals(Json.text(row.get("status")))) continue;
            gave += number(row.get("point"));
            holders.add(Json.text(row.get("permit_idno")));
        }
        long allotted = 0;
        long spent = 0;
        for (Map<String, Object> row : api.rows("pointmgt")) {
            if (!act.equals(Json.text(row.get("activity_uuid"))) || !"1".equals(Json.text(row.get("status")))) continue;
            if (caller.equals(Json.text(row.get("hold_idno"))) || Json.text(row.get("hold_array")).contains(caller)) allotted += number(row.get("point"));
        }
        for (Map<String, Object> row : api.rows("web-ipoint/record")) {
            if (act.equals(Json.text(row.get("activity_uuid"))) && caller.equals(Json.text(row.get("give_idno")))
                    && !"8".equals(Json.text(row.get("status")))) spent += number(row.get("point"));
        }
        return Api.map("already_give_sum", String.valueOf(gave), "give_count_idno", List.of(Api.map("count_idno", String.valueOf(holders.size()))),
                "hold_sum", allotted - spent);
    }

    private static long number(Object o) {
        try {
            return Math.round(Double.parseDouble(Json.text(o)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
