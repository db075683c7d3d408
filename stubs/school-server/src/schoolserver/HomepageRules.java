// Stand-in for the school's web API: the homepage's own rules (the message hub's reads and marks of a pushed message).
package schoolserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The homepage's calls whose generic answer falls short. */
final class HomepageRules implements Rules {
    private static final String MESSAGES = "web-msg_hub/service/oauth_data/appmessage/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (!r.path.startsWith(MESSAGES) || t == null) return null;
        String who = Api.str(api.account(t.account).get("identity"));
        if (r.path.endsWith("/update") && Api.present(r.para.get("id"))) return markRead(api, r, who);
        if (r.path.endsWith("/select") && "detail".equals(Api.str(r.para.get("method")))) return detail(api, r, who);
        return null;
    }

    /** A message marked read ({appid, id}): that row of the caller's messages gets is_read "1" and its read time. */
    private static Api.Reply markRead(Api api, Api.Req r, String who) {
        long n = 0;
        for (Map<String, Object> row : api.rows("appmessage")) {
            if (!mine(row, who) || !Api.str(row.get("id")).equals(Api.str(r.para.get("id")))) continue;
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

    private static boolean mine(Map<String, Object> row, String who) {
        return !Api.present(row.get("recipient")) || Api.str(row.get("recipient")).equals(who);
    }

    private static int parse(Object v, int otherwise) {
        try {
            return Integer.parseInt(Api.str(v));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
