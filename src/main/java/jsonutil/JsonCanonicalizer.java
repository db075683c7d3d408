/*
 * Serialises a JSONObject into one fixed string by recursing through objects and arrays, sorting
 * object keys and writing no whitespace. Equal content therefore gives equal text whatever order
 * the keys were inserted in.
 */
package jsonutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 產生 JSON 的標準字串：物件的鍵依字典順序排列，不含空白，用於簽章。
 */
public final class JsonCanonicalizer {
    private JsonCanonicalizer() {
    }

    public static String canonicalize(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        write(sb, json);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            // String natural order compares UTF-16 code units, so upper-case keys sort before
            // lower-case: {"b":1,"A":2} becomes {"A":2,"b":1}.
            Collections.sort(keys);
            sb.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // Keys and string values are escaped with JSONObject.quote, so quotes and control
                // characters cannot break the output.
                sb.append(JSONObject.quote(keys.get(i))).append(':');
                write(sb, obj.opt(keys.get(i)));
            }
            sb.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            sb.append('[');
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, arr.opt(i));
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append(JSONObject.quote((String) value));
        } else if (value == null || value == JSONObject.NULL) {
            sb.append("null");
        } else {
            // Numbers and booleans are written with their own toString, so a Double 1.0 gives
            // "1.0" while an Integer 1 gives "1"; both sides must hold the same number types to
            // produce the same text.
            sb.append(value);
        }
    }
}
