/*
 * Collects field and value conditions in insertion order and accepts a JSON record only if it
 * passes all of them.
 */
package query;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 報修列表的查詢條件：欄位值相等才符合，空值的條件不限制。
 */
public class QueryBuilder {
    private final Map<String, String> conditions = new LinkedHashMap<>();

    public QueryBuilder where(String field, String value) {
        // Repeating a field replaces its earlier value.
        conditions.put(field, value);
        return this;
    }

    public boolean matches(JSONObject record) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            String value = condition.getValue();
            // A null or empty value skips the check. A field missing from the record reads as
            // empty text, so it fails any non-empty condition.
            if (value != null && !value.isEmpty() && !value.equals(record.optString(condition.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
