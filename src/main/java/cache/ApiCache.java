/*
 * Holds static, process-wide state for the selmero screens. saveStudentList rebuilds the grade,
 * class and per-class student indexes from a flat student list. The basis and reason lists are
 * stored as given, and buildPath resolves module paths through ApiPaths. Getters return the live
 * maps and arrays, so any caller that changes them changes the cache.
 */
package cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.apipath.ApiPaths;

/**
 * 獎懲登錄（selmero）的記憶體快取：年級、班級、各班學生索引與依據、事由清單，以及 b/selmero 路徑。
 */
public class ApiCache {
    private static final String MODULE = "selmero";

    /**
     * 年級代碼 → 年級資料（JSONObject）。
     */
    private static final Map gradeMap = new LinkedHashMap();

    /**
     * 班級代碼 → 班級資料（JSONObject）。
     */
    private static final Map classMap = new LinkedHashMap();

    /**
     * 班級代碼 → 學生清單（JSONArray）。
     */
    private static final Map studentMap = new LinkedHashMap();

    private static JSONArray basisList = new JSONArray();

    private static JSONArray reasonList = new JSONArray();

    public static Map getGradeMap() {
        return gradeMap;
    }

    public static Map getClassMap() {
        return classMap;
    }

    public static Map getStudentMap() {
        return studentMap;
    }

    public static void saveBasisList(JSONArray list) {
        basisList = list;
    }

    public static void saveReasonList(JSONArray list) {
        reasonList = list;
    }

    /**
     * 依學生清單（std_id、std_name、std_no、std_classid、class_name、grade_name）重建年級、班級與各班學生索引；
     * 年級代碼為班級代碼的第一碼。
     */
    public static void saveStudentList(JSONArray list) throws JSONException {
        // All three indexes are cleared first, so each call replaces the previous list entirely;
        // an empty list leaves them empty.
        gradeMap.clear();
        classMap.clear();
        studentMap.clear();
        for (int i = 0; i < list.length(); i++) {
            // getJSONObject throws JSONException for a non-object row, which leaves the indexes
            // partly rebuilt.
            JSONObject row = list.getJSONObject(i);
            String classId = row.optString("std_classid");
            // An empty std_classid makes substring throw. For example, class "203" falls under
            // grade "2".
            String gradeId = classId.substring(0, 1);
            // LinkedHashMap keeps first-seen order, so grades and classes are listed in the order
            // their first student appears.
            if (!gradeMap.containsKey(gradeId)) gradeMap.put(gradeId, group("grade_id", gradeId, "grade_name", row.optString("grade_name")));
            if (!classMap.containsKey(classId)) classMap.put(classId, group("class_id", classId, "class_name", row.optString("class_name")));
            if (!studentMap.containsKey(classId)) studentMap.put(classId, new ArrayList());
            // Each student id is added to both its grade and its class, and the count is
            // refreshed; for example, students in classes 101 and 102 all count toward grade 1.
            // Repeated rows are not deduplicated.
            for (JSONObject g : new JSONObject[] {(JSONObject) gradeMap.get(gradeId), (JSONObject) classMap.get(classId)}) {
                g.getJSONArray("all_stdid").put(row.optString("std_id"));
                g.put("all_std_count", g.getJSONArray("all_stdid").length());
            }
            JSONObject student = new JSONObject();
            student.put("std_id", row.optString("std_id"));
            student.put("std_name", row.optString("std_name"));
            student.put("std_no", row.optString("std_no"));
            student.put("std_classid", classId);
            student.put("isSelected", false);
            ((List) studentMap.get(classId)).add(student);
        }
    }

    /**
     * Creates a selectable group with an empty selected_stdid list. all_stdid and all_std_count
     * are filled as students are added.
     */
    private static JSONObject group(String idKey, String id, String nameKey, String name) throws JSONException {
        JSONObject g = new JSONObject();
        g.put(idKey, id);
        g.put(nameKey, name);
        g.put("isSelected", false);
        g.put("all_std_count", 0);
        g.put("all_stdid", new JSONArray());
        g.put("selected_stdid", new JSONArray());
        return g;
    }

    public static JSONArray getBasisList() {
        return basisList;
    }

    public static JSONArray getReasonList() {
        return reasonList;
    }

    /**
     * 填入 "b/selmero/{router}/{auth}/..." 的 {router} 與 {auth}。
     */
    public static String buildPath(String path) {
        return ApiPaths.resolveUrl(path, MODULE);
    }
}
