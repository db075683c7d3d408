// Stand-in for the outside AI service (the school chat's tone check and the AI robot's answers): plain word rules over stored rows, no AI.
package schoolserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class AiService {
    private AiService() {
    }

    /**
     * The tone check of a text: it is flagged when it holds a word of the stored "school-chat/ai_words" rows,
     * and every suggested rewrite is the text with those words taken out.
     */
    static Map<String, Object> toneCheck(Api api, String text) {
        String rewrite = text;
        synchronized (api) {
            for (Map<String, Object> row : api.rows("school-chat/ai_words")) {
                String word = Json.text(row.get("word"));
                if (!word.isEmpty()) rewrite = rewrite.replace(word, "");
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("is_conflict", rewrite.equals(text) ? 0L : 1L);
        if (!rewrite.equals(text)) {
            out.put("style_approachable", rewrite.trim());
            out.put("style_short", rewrite.trim());
            out.put("style_major", rewrite.trim());
        }
        return out;
    }

    /** The robot's answer to a question: the first stored "web-ai_robot/answer" row whose word the question holds, else null. */
    static String answer(Api api, String question) {
        synchronized (api) {
            for (Map<String, Object> row : api.rows("web-ai_robot/answer")) {
                String word = Json.text(row.get("word"));
                if (!word.isEmpty() && question.contains(word)) return Json.text(row.get("answer"));
            }
        }
        return null;
    }
}
