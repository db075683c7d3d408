// Stand-in for the school's web API: the homepage's own rules (the message hub's reads and marks of a pushed message,
// the system announcements in force at the start).
package schoolserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The homepage's calls whose generic answer falls short. */
final class HomepageRules implements Rules {
    private static final String MESSAGES = "web-msg_hub/service/oauth_data/appmessage/";
    private static final String ANNPUSH = "web-annpush/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        String method = Api.str(r.para.get("method"));
        if (r.path.endsWith("rest/service/announce") && (method.equals("allann") || method.equals("pubann"))) return inForce(api, r, t);
        if (r.path.startsWith(ANNPUSH) && t != null) {
            Api.Reply own = bureau(api, r, t.account, method);
            if (own != null) return own;
        }
        if (r.path.endsWith("web-annpush/service/oauth_data/edu_annpush/select") && method.equals("detail_one")) return bureauMessage(api, r, false);
        if (r.path.endsWith("web-annpush/service/oauth_data/edu_annpush/update") && method.equals("read")) return bureauMessage(api, r, true);
        if (r.path.endsWith("oauth_data/advertisement/select") && t != null) return ads(api, r, Api.str(api.role(t).get("schno")));
        if (r.path.endsWith("web-schsearch/service/oauth_data/school/select")) return schools(api, r);
        if (r.path.endsWith("web-app_program/rest/service/weather")) return weather(api, r);
        if (r.path.endsWith("web-schsearch/rest/service/getSchDetail")) return schoolDetail(api, r);
        if (r.path.endsWith("web-app_program/rest/service/intro") && method.equals("getIntro")) return intro(api, r);
        if (r.path.endsWith("scss-server/service/scss/webapi/userrecord/select") && t != null) return signIns(api, r, t.account);
        if (r.path.endsWith("web-tuition/tuition_my_waitpay/select") && t != null) return bills(api, t.account, true);
        if (r.path.endsWith("payeasy/service/oauth_data/bill/select") && method.equals("getBillList") && t != null) return bills(api, t.account, false);
        if (!r.path.startsWith(MESSAGES) || t == null) return null;
        String who = Api.str(api.account(t.account).get("identity"));
        if (r.path.endsWith("/update") && Api.present(r.para.get("id"))) return markRead(api, r, who);
        if (r.path.endsWith("/select") && "detail".equals(Api.str(r.para.get("method")))) return detail(api, r, who);
        if (r.path.endsWith("/select")) return messages(api, r, who);
        return null;
    }

    /** The caller's bills (those to his identity; the unpaid ones for the homepage's badge), each with its items' total as its amount. */
    private static Api.Reply bills(Api api, String account, boolean unpaid) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> bill : api.rows("bill")) {
            if (!"getBillList".equals(bill.get("method")) || !Api.str(bill.get("idno")).equals(Api.str(api.account(account).get("identity")))
                    || unpaid && "1".equals(Api.str(bill.get("paid")))) continue;
            long total = 0;
            for (Map<String, Object> item : api.rows("bill")) {
                if ("getBillDetail".equals(item.get("method")) && Api.str(item.get("bill_no")).equals(Api.str(bill.get("bill_no")))) total += parse(item.get("amount"), 0);
            }
            Map<String, Object> row = new java.util.LinkedHashMap<>(bill);
            row.put("amount", String.valueOf(total));
            out.add(row);
        }
        return Api.json(200, Api.ok(out, null));
    }

    /** The caller's messages that match the request's fields, newest first; a read of the unread ones also counts them, a fetch of one by its id marks it read. */
    @SuppressWarnings("unchecked")
    private static Api.Reply messages(Api api, Api.Req r, String who) {
        List<Object> found = new ArrayList<>();
        for (Object row : api.select("appmessage", r.para)) {
            if (mine((Map<String, Object>) row, who)) found.add(row);
        }
        // newest first
        found.sort((a, b) -> Long.compare(parse(((Map<?, ?>) b).get("id"), 0), parse(((Map<?, ?>) a).get("id"), 0)));
        Map<String, Object> extra = "0".equals(Api.str(r.para.get("is_read"))) ? Api.map("role_unread_count", (long) found.size()) : null;
        Api.Reply reply = Api.json(200, Api.ok(found, extra));
        // One message fetched by its id (訊息中心's detail opening it) is read: answered as it stood, then marked.
        if (Api.present(r.para.get("id"))) markRead(api, r, who);
        return reply;
    }

    /** A message marked read ({appid, id}) in that app: that row of the caller's messages gets is_read "1" and its read time. */
    private static Api.Reply markRead(Api api, Api.Req r, String who) {
        long n = 0;
        for (Map<String, Object> row : api.rows("appmessage")) {
            if (!mine(row, who) || !Api.str(row.get("id")).equals(Api.str(r.para.get("id")))) continue;
            row.put("appid", r.para.get("appid"));
            row.put("is_read", "1");
            if (!Api.present(row.get("read_time"))) row.put("read_time", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
            n++;
        }
        return Api.json(200, Api.value(n, r.para.get("id")));
    }

    /** The detail of the message a push named (messageid), a page of page_size rows; none when no message is named. */
    private static Api.Reply detail(Api api, Api.Req r, String who) {
        List<Object> found = new ArrayList<>();
        String id = Api.str(r.para.get("messageid"));
        for (Map<String, Object> row : api.rows("appmessage")) {
            if (mine(row, who) && Api.str(row.get("id")).equals(id)) found.add(row);
        }
        int size = Math.max(1, parse(r.para.get("page_size"), found.size()));
        int from = Math.min(found.size(), (Math.max(1, parse(r.para.get("get_page"), 1)) - 1) * size);
        return Api.json(200, Api.ok(new ArrayList<>(found.subList(from, Math.min(found.size(), from + size))), null));
    }

    /**
     * The school's ads (an ad naming a school is that school's) of the asked ad_type (a popup's
     * category), or without one the home banner's: the ads of no type.
     */
    private static Api.Reply ads(Api api, Api.Req r, String schno) {
        String type = Api.str(r.para.get("ad_type"));
        String module = Api.str(r.para.get("ad_module"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> ad : api.rows("advertisement")) {
            if (!Api.str(ad.get("ad_type")).equals(type)) continue;
            if (!Api.str(ad.get("ad_module")).equals(module)) continue;
            if (Api.present(ad.get("schno")) && !Api.str(ad.get("schno")).equals(schno)) continue;
            found.add(ad);
        }
        return Api.json(200, Api.ok(found, null));
    }

    /**
     * The start's announcements: of the generic answer, those in force now (between sdate and edate,
     * where a row has them) and, where a row names a school, for the school the request names; the
     * settings' list (method list) keeps all the app's announcements.
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply inForce(Api api, Api.Req r, Api.Token t) {
        Map<String, Object> reply = (Map<String, Object>) Json.parse(new String(api.generic(r, t).body, java.nio.charset.StandardCharsets.UTF_8));
        Map<String, Object> result = (Map<String, Object>) reply.get("result");
        List<Object> list = (List<Object>) result.get("list");
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        String schno = Api.str(r.para.get("schno"));
        boolean blocked = false;
        for (java.util.Iterator<Object> i = list.iterator(); i.hasNext(); ) {
            Map<String, Object> a = (Map<String, Object>) i.next();
            if ((Api.present(a.get("sdate")) && Api.str(a.get("sdate")).compareTo(now) > 0)
                    || (Api.present(a.get("edate")) && Api.str(a.get("edate")).compareTo(now) < 0)
                    || (Api.present(a.get("schno")) && !Api.str(a.get("schno")).equals(schno))) {
                i.remove();
            } else {
                blocked |= Boolean.parseBoolean(Api.str(a.get("blocked")));
            }
        }
        ((Map<String, Object>) result.get("extra")).put("blocked", blocked);
        return Api.json(200, reply);
    }

    /**
     * A bureau message (uuid) of the subscribed list: the one set of rows the list and its detail read;
     * a read mark sets its readtime.
     */
    private static Api.Reply bureauMessage(Api api, Api.Req r, boolean read) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> row : api.rows("web-annpush/edu_annpush")) {
            if (!Api.str(row.get("uuid")).equals(Api.str(r.para.get("uuid")))) continue;
            if (read) row.put("readtime", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
            found.add(joined(api, row));
        }
        return Api.json(200, read ? Api.value((long) found.size(), r.para.get("uuid")) : Api.ok(found, null));
    }

    /**
     * The bureau's channels and issues (web-annpush): the caller's subscriptions ("subscribe": sub_type 0
     * a channel, 1 an issue, sub_uuid, status 1 while in force), the messages of the channels and issues
     * subscribed (method detail, paged, with the subscriptions and unread messages counted), every channel
     * and issue with the caller's mark (method "", channel/mylist, issue/mylist), a subscription added or
     * ended; one channel's or issue's messages (edu_annpush list) and the channels and issues a keyword finds.
     */
    @SuppressWarnings("unchecked")
    private static Api.Reply bureau(Api api, Api.Req r, String account, String method) {
        String p = r.path;
        if (p.endsWith("oauth_data/subscribe/insert")) {
            Map<String, Object> row = api.insert("web-annpush/subscribe", Api.map("uuid", java.util.UUID.randomUUID().toString(),
                    "account", account, "sub_type", Api.str(r.para.get("sub_type")), "sub_uuid", Api.str(r.para.get("sub_uuid")), "status", "1"));
            return Api.json(200, Api.value(1, row.get("uuid")));
        }
        if (p.endsWith("oauth_data/subscribe/update")) {
            long n = 0;
            for (Map<String, Object> row : api.rows("web-annpush/subscribe")) {
                if (!account.equals(row.get("account")) || !Api.str(row.get("uuid")).equals(Api.str(r.para.get("uuid")))) continue;
                row.put("status", "0");
                n++;
            }
            return Api.json(200, Api.value(n, r.para.get("uuid")));
        }
        Map<String, Object> asked = r.para;
        if (Api.present(r.para.get("params"))) {
            asked = (Map<String, Object>) Json.parse(new String(java.util.Base64.getUrlDecoder().decode(Api.str(r.para.get("params"))),
                    java.nio.charset.StandardCharsets.UTF_8));
        }
        if (p.contains("rest/oauth_data/channel/mylist")) return page(marked(api, account, "channel"), asked, null);
        if (p.contains("rest/oauth_data/issue/mylist")) return page(marked(api, account, "issue"), asked, null);
        if (p.endsWith("oauth_data/edu_annpush/select") && method.equals("list")) {
            String of = "1".equals(Api.str(r.para.get("sub_type"))) ? "issue_uuid" : "channel_uuid";
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(api.rows("web-annpush/edu_annpush"))) {
                if (Api.str(m.get(of)).equals(Api.str(r.para.get("sub_uuid")))) found.add(joined(api, m));
            }
            return page(found, r.para, null);
        }
        if (p.endsWith("oauth_data/edu_annpush/select") && method.equals("search")) {
            List<Object> found = new ArrayList<>();
            for (String type : new String[] {"channel", "issue"}) {
                for (Map<String, Object> c : api.rows("web-annpush/" + type)) {
                    String name = Api.str(c.get(type + "_name"));
                    if (name.contains(Api.str(r.para.get("keyword")))) found.add(Api.map("uuid", c.get("uuid"), "type", type, "name", name));
                }
            }
            return Api.json(200, Api.ok(found, null));
        }
        if (!p.endsWith("oauth_data/subscribe/select")) return null;
        if (method.isEmpty()) {
            List<Object> all = marked(api, account, "channel");
            all.addAll(marked(api, account, "issue"));
            return Api.json(200, Api.ok(all, null));
        }
        if (!method.equals("detail")) return null;
        java.util.Set<String> mine = new java.util.HashSet<>();
        long channels = 0, issues = 0, unread = 0;
        for (Map<String, Object> s : api.rows("web-annpush/subscribe")) {
            if (!account.equals(s.get("account")) || !"1".equals(Api.str(s.get("status")))) continue;
            mine.add(Api.str(s.get("sub_uuid")));
            if ("0".equals(Api.str(s.get("sub_type")))) channels++;
            else issues++;
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> m : newestFirst(api.rows("web-annpush/edu_annpush"))) {
            if (!mine.contains(Api.str(m.get("channel_uuid"))) && !mine.contains(Api.str(m.get("issue_uuid")))) continue;
            found.add(joined(api, m));
            if (!Api.present(m.get("readtime"))) unread++;
        }
        return page(found, asked, Api.map("channel_count", channels, "issue_count", issues, "unread_count", unread));
    }

    /** Every channel (or issue) with type, the caller's subscription and its messages: unread_count and quick_list, newest first. */
    private static List<Object> marked(Api api, String account, String type) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : api.rows("web-annpush/" + type)) {
            Map<String, Object> row = new java.util.LinkedHashMap<>(c);
            String uuid = Api.str(c.get("uuid"));
            row.put("type", type);
            row.put("subscribe", Api.truthy(c.get("subscribe_force")));
            for (Map<String, Object> s : api.rows("web-annpush/subscribe")) {
                if (account.equals(s.get("account")) && uuid.equals(Api.str(s.get("sub_uuid"))) && "1".equals(Api.str(s.get("status")))) {
                    row.put("subscribe", true);
                    row.put("subscribe_uuid", s.get("uuid"));
                }
            }
            List<Object> quick = new ArrayList<>();
            long unread = 0;
            for (Map<String, Object> m : newestFirst(api.rows("web-annpush/edu_annpush"))) {
                if (!uuid.equals(Api.str(m.get(type + "_uuid")))) continue;
                quick.add(Api.map("uuid", m.get("uuid"), "title", m.get("title"), "con_time", m.get("sdate")));
                if (!Api.present(m.get("readtime"))) unread++;
            }
            row.put("unread_count", unread);
            row.put("quick_list", quick);
            out.add(row);
        }
        return out;
    }

    /** A message with the names of its channel and issue. */
    private static Map<String, Object> joined(Api api, Map<String, Object> m) {
        Map<String, Object> row = new java.util.LinkedHashMap<>(m);
        for (String type : new String[] {"channel", "issue"}) {
            for (Map<String, Object> c : api.rows("web-annpush/" + type)) {
                if (Api.str(c.get("uuid")).equals(Api.str(m.get(type + "_uuid")))) {
                    row.put(type + "_name", c.get(type + "_name"));
                    row.put(type + "_logo", c.get(type + "_logo"));
                }
            }
        }
        return row;
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort((a, b) -> Api.str(b.get("sdate")).compareTo(Api.str(a.get("sdate"))));
        return out;
    }

    /** The page asked for (page_size, get_page) with page_control, when a page is asked for. */
    private static Api.Reply page(List<Object> rows, Map<String, Object> asked, Map<String, Object> extra) {
        Map<String, Object> ex = extra == null ? new java.util.LinkedHashMap<>() : extra;
        int size = parse(asked.get("page_size"), 0);
        if (size <= 0) return Api.json(200, Api.ok(rows, ex));
        int total = Math.max(1, (rows.size() + size - 1) / size);
        int get = Math.min(total, Math.max(1, parse(asked.get("get_page"), 1)));
        ex.put("page_control", Api.map("get_page", (long) get, "total_page", (long) total, "page_size", (long) size));
        return Api.json(200, Api.ok(new ArrayList<>(rows.subList(Math.min(rows.size(), (get - 1) * size), Math.min(rows.size(), get * size))), ex));
    }

    /** The weather of the place the params name (Base64 of {county_name, city_name}). */
    @SuppressWarnings("unchecked")
    private static Api.Reply weather(Api api, Api.Req r) {
        Map<String, Object> place;
        try {
            place = (Map<String, Object>) Json.parse(new String(java.util.Base64.getUrlDecoder().decode(Api.str(r.para.get("params"))),
                    java.nio.charset.StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Api.Fail(400, "0x1400: 參數無法解讀");
        }
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> w : api.rows("weather")) {
            if (Api.str(w.get("county_name")).equals(Api.str(place.get("county_name")))
                    && Api.str(w.get("city_name")).equals(Api.str(place.get("city_name")))) found.add(w);
        }
        return Api.json(200, Api.ok(found, null));
    }

    /** The operation guide's items of the asked type (01 manuals, 02 videos) for the asking app (an item naming app_ids is those apps'). */
    private static Api.Reply intro(Api api, Api.Req r) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> item : api.rows("web-app_program/intro")) {
            if (!Api.str(item.get("type")).equals(Api.str(r.para.get("type")))) continue;
            if (item.get("app_ids") != null && !Api.texts(item.get("app_ids")).contains(Api.str(r.para.get("app_ids")))) continue;
            found.add(item);
        }
        return Api.json(200, Api.ok(found, null));
    }

    /**
     * The caller's sign-ins, newest first, each with the type of the device it came from (as that device
     * registered itself in userdevice, else its OS); a device registered for another app is not listed.
     */
    private static Api.Reply signIns(Api api, Api.Req r, String account) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> rec : api.rows("userrecord")) {
            if (!account.equals(rec.get("account"))) continue;
            Map<String, Object> row = new java.util.LinkedHashMap<>(rec);
            row.put("typeno", rec.get("device_os"));
            for (Map<String, Object> d : api.rows("userdevice")) {
                if (!Api.str(d.get("deviceid")).equals(Api.str(rec.get("deviceid")))) continue;
                if (Api.present(d.get("typeno"))) row.put("typeno", d.get("typeno"));
                if (Api.present(d.get("appid"))) row.put("appid", d.get("appid"));
            }
            if (Api.present(row.get("appid")) && Api.present(r.para.get("appid")) && !Api.str(row.get("appid")).equals(Api.str(r.para.get("appid")))) continue;
            found.add(row);
        }
        found.sort((a, b) -> Api.str(((Map<?, ?>) b).get("logtime")).compareTo(Api.str(((Map<?, ?>) a).get("logtime"))));
        return Api.json(200, Api.ok(found, null));
    }

    /** The schools whose name holds the keyword (all for an empty one), with their address. */
    private static Api.Reply schools(Api api, Api.Req r) {
        String keyword = Api.str(r.para.get("keyword"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> school : api.rows("school")) {
            String name = Api.str(school.get("name"));
            if (!name.contains(keyword) && !Api.str(school.get("sname")).contains(keyword)) continue;
            Map<String, Object> profile = profile(api, Api.str(school.get("schno")));
            found.add(Api.map("schno", school.get("schno"), "name", name, "address", Api.str(profile.get("schaddress"))));
        }
        return Api.json(200, Api.ok(found, null));
    }

    /** A school's profile: its stored details, with its classes, students and staff counted now and its staff listed. */
    private static Api.Reply schoolDetail(Api api, Api.Req r) {
        String schno = Api.str(r.para.get("schno"));
        Map<String, Object> where = Api.map("schno", schno);
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> school : api.rows("school")) {
            if (!Api.str(school.get("schno")).equals(schno)) continue;
            Map<String, Object> detail = new java.util.LinkedHashMap<>(profile(api, schno));
            detail.put("schno", schno);
            detail.put("schname", school.get("name"));
            detail.put("area_name", school.get("country"));
            detail.put("city_name", school.get("city"));
            List<Object> staff = api.select("staff", where);
            List<Object> stafflist = new ArrayList<>();
            for (Object o : staff) {
                Map<?, ?> s = (Map<?, ?>) o;
                stafflist.add(Api.map("teaid", s.get("teaid"), "posname", s.get("posname"), "teaname", s.get("name"), "teamobil", s.get("phone"), "schextn", Api.str(s.get("schextn"))));
            }
            detail.put("sch_bascls_num", String.valueOf(api.select("bascls", where).size()));
            detail.put("sch_std_total_num", String.valueOf(api.select("student", where).size()));
            detail.put("sch_total_num", String.valueOf(staff.size()));
            detail.put("stafflist", stafflist);
            found.add(detail);
        }
        return Api.json(200, Api.ok(found, null));
    }

    /** A school's details are its schbasicdata row, the one 人事資料's 學校資料 reads and saves. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(Api api, String schno) {
        for (Object p : HumanResourceRules.schoolData(api, Api.map("schno", schno))) return (Map<String, Object>) p;
        return new java.util.LinkedHashMap<>();
    }

    /** A message to this identity (or to all), once its reserved time (reserve_time, where it has one) has come. */
    private static boolean mine(Map<String, Object> row, String who) {
        return (!Api.present(row.get("recipient")) || Api.str(row.get("recipient")).equals(who))
                && Api.str(row.get("reserve_time")).compareTo(new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date())) <= 0;
    }

    private static int parse(Object v, int otherwise) {
        try {
            return Integer.parseInt(Api.str(v));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
