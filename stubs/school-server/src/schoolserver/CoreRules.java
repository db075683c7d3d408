// Stand-in for the school's web API: the core part's own rules (the pages of the school's RWD programs).
package schoolserver;

import java.util.Map;

/** The core part's calls whose generic answer falls short. */
final class CoreRules implements Rules {

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
        if (r.path.startsWith("web-rwd/")) return rwdPage(api, r.path.substring("web-rwd/".length()));
        return null;
    }

    /** The page of an RWD program the app shows in its web view: the program's name and description. */
    private static Api.Reply rwdPage(Api api, String name) {
        for (Map<String, Object> p : api.rows("program")) {
            if (!name.equals(Api.str(p.get("program_name_en")))) continue;
            String title = Api.str(p.get("program_name"));
            return Api.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h3>" + title + "</h3><p>" + Api.str(p.get("description")) + "</p></body></html>");
        }
        return Api.json(404, Api.map("status", "fail", "message", "0x1404: 查無此程式"));
    }
}
