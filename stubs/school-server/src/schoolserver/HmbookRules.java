// Stand-in for the school's web API: the contact book's (web-clm2) own rules.
package schoolserver;

import java.util.List;
import java.util.Map;

/**
 * The contact book's settings (web-clm2 …/text): each setting is a row of the school (text_title,
 * text_content, text_content_1); a save changes the rows it names, a read answers them as one object,
 * a switch's "1"/"0" as true/false.
 */
final class HmbookRules implements Rules {
    private static final String TEXT = "web-clm2/service/oauth_data/text/";

    @Override
    public Api.Reply answer(Api api, Api.Req r, Api.Token t) {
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
        Map<String, Object> settings = Api.map();
        for (Map<String, Object> row : rows) {
            if (!Json.text(row.get("schno")).equals(Json.text(schno))) continue;
            String title = Json.text(row.get("text_title"));
            String content = Json.text(row.get("text_content"));
            boolean flag = content.matches("[01]") && !title.matches(".*(_grade|_bascls|_times)");
            settings.put(title, flag ? (Object) content.equals("1") : content);
        }
        return Api.json(200, Api.ok(new java.util.ArrayList<>(), settings));
    }
}
